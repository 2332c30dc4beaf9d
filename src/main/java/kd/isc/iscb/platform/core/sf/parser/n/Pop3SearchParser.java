/*
 * Validates a POP3 email-search node and attaches a Pop3SearchApplication carrying the connection
 * group id, the validated data range and one output setter. The title is validated first because
 * it is passed into the data-source and connection checks, and the connection is checked against
 * Pop3Operations.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.Map;

import kd.isc.iscb.platform.core.connector.Pop3Operations;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.ExprSetter;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.platform.core.sf.runtime.n.Pop3SearchApplication;
import kd.isc.iscb.platform.core.sf.util.EmailUtil;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.misc.Pair;

/**
 * email节点解析类 - 检索邮件
 * - 解析流程执行对象
 */
public class Pop3SearchParser implements NodeParser, Const {

    @Override
    public void parse(NodeBuilder node, Map<String, Object> item) {
        String title = EmailUtil.validateTitle(item);
        Pair<Object, Object> dataRange = EmailUtil.validateDataRange(item);
        long groupId = EmailUtil.validateDataSource(item, title);
        EmailUtil.validateConnection(groupId, title, Pop3Operations.class);
        Map<String, Object> outputValue = (Map<String, Object>)item.get("output_value");
        // Unlike the receive node, the search result is written through a single setter built from
        // output_value.
        ExprSetter outputSetter = EmailUtil.getSetter(node,outputValue);

        Pop3SearchApplication application = new Pop3SearchApplication(groupId, dataRange, outputSetter);
        node.biz(application);
    }
}
