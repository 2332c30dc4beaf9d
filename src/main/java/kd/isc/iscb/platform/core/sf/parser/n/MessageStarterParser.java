package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.Map;

import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.util.flow.core.NodeBuilder;

/**
 * 消息启动：订阅（mq_subscriber）收到的消息启动流程，消息数据为输入，写入赋值变量（assignment_var）。
 */
public class MessageStarterParser implements NodeParser, Const {

	@Override
	public void parse(NodeBuilder node, Map<String, Object> item) {
		String var = NodeUtil.required(node, item, ASSIGNMENT_VAR);
		ServiceFlowParser.getResource(node.getFlowBuilder(), NodeUtil.required(node, item, MQ_SUBSCRIBER), node.getTitle());
		ServiceFlowParser.setStarter(node.getFlowBuilder(), new MessageStarter(var));
	}

	public static class MessageStarter extends ManualStarterParser.CallerStarter {
		private final String var;

		MessageStarter(String var) {
			super(Type.MESSAGE);
			this.var = var;
		}

		/**
		 * 接收消息数据的变量
		 */
		public String getAssignValName() {
			return var;
		}
	}
}
