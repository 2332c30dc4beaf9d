/*
 * Converts an IMAP search node's settings into an ImapSearchApplication. It reads the status flag
 * and a validated date range, and checks the data-source group and its IMapOperations connection.
 * It builds one setter for the output value and attaches the application with biz.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.Map;

import kd.isc.iscb.platform.core.connector.IMapOperations;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.ExprSetter;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.platform.core.sf.runtime.n.ImapSearchApplication;
import kd.isc.iscb.platform.core.sf.util.EmailUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.misc.Pair;

public class ImapSearchParser implements NodeParser, Const {

    @Override
    public void parse(NodeBuilder node, Map<String, Object> item) {
        String title = EmailUtil.validateTitle(item);
        boolean status = D.x(item.get("status"));
        // The date range is checked before the data source, so range errors are reported first.
        Pair<Object, Object> dataRange = EmailUtil.validateDataRange(item);
        long groupId = EmailUtil.validateDataSource(item,title);
        EmailUtil.validateConnection(groupId, title, IMapOperations.class);
        Map<String, Object> outputValue = (Map<String, Object>)item.get("output_value");
        // A single setter receives the search result, unlike the receive node, which maps several
        // output entries.
        ExprSetter outputSetter = EmailUtil.getSetter(node, outputValue);
        ImapSearchApplication application = new ImapSearchApplication(groupId, status, dataRange, outputSetter);
        node.biz(application);
    }
}
