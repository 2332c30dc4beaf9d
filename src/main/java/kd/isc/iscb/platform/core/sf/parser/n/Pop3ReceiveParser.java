/*
 * Validates a POP3 email-receive node and attaches a Pop3ReceiveApplication to it. The title is
 * validated first because it is passed into the data-source and connection checks. The data source
 * yields the connection group id, which is checked against Pop3Operations before output setters
 * are built from output_entries.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.Map;

import kd.isc.iscb.platform.core.connector.Pop3Operations;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.ExprSetter;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.platform.core.sf.runtime.n.Pop3ReceiveApplication;
import kd.isc.iscb.platform.core.sf.util.EmailUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.NodeBuilder;

/**
 * email节点解析类 - 接收邮件
 * - 解析流程执行对象
 */
public class Pop3ReceiveParser implements NodeParser, Const {

    @Override
    public void parse(NodeBuilder node, Map<String, Object> item) {
        String title = EmailUtil.validateTitle(item);
        long groupId = EmailUtil.validateDataSource(item, title);
        EmailUtil.validateConnection(groupId, title, Pop3Operations.class);
        // 获取输出设置器对象 - output_entries
        Map<String, Object> outputEntries = (Map<String, Object>) item.get("output_entries");
        Map<String, ExprSetter> outputSetter = EmailUtil.getOutputSetter(node, outputEntries);
        // 获取邮件唯一标识
        Map<String, Object> messageId = (Map<String, Object>) item.get("message_id");
        String msgId = D.s(messageId.get("var"));

        Pop3ReceiveApplication application = new Pop3ReceiveApplication(groupId, msgId, outputSetter);
        node.biz(application);
    }
}
