/*
 * Converts an IMAP receive node's settings into an ImapReceiveApplication. EmailUtil checks the
 * title, the data-source group, and that the group's connection supports IMapOperations. Output
 * entries are then turned into setters, and the message-id variable name is read before the
 * application is attached with biz.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.Map;

import kd.isc.iscb.platform.core.connector.IMapOperations;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.ExprSetter;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.platform.core.sf.runtime.n.ImapReceiveApplication;
import kd.isc.iscb.platform.core.sf.util.EmailUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.NodeBuilder;

public class ImapReceiveParser implements NodeParser, Const {

    @Override
    public void parse(NodeBuilder node, Map<String, Object> item) {
        String title = EmailUtil.validateTitle(item);
        long groupId = EmailUtil.validateDataSource(item, title);
        EmailUtil.validateConnection(groupId, title, IMapOperations.class);
        Map<String, Object> outputEntries = (Map<String, Object>)item.get("output_entries");
        Map<String, ExprSetter> outputSetter = EmailUtil.getOutputSetter(node, outputEntries);
        Map<String, Object> messageId = (Map<String, Object>)item.get("message_id");
        // Only the variable name under var goes to the application, not a message-id value.
        String msgId = D.s(messageId.get("var"));
        ImapReceiveApplication application = new ImapReceiveApplication(groupId, msgId, outputSetter);
        node.biz(application);
    }
}
