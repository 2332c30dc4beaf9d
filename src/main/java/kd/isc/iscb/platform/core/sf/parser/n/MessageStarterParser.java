/*
 * Makes the flow start from a message subscriber. parse requires the assignment variable and the
 * subscriber resource, then installs a MessageStarter whose event name is ISC_MQ_SUBSCRIBER, a
 * slash and the resource id, the same format MessageWaitingParser.getEvent builds. Enabling the
 * starter registers that event for the flow id together with the variable that receives message
 * data. Disabling deletes every starter of the flow id.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.Map;

import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.platform.core.sf.runtime.n.EventWaitingUtil;
import kd.isc.iscb.util.flow.core.NodeBuilder;

/**
 * 消息启动：订阅（mq_subscriber）收到的消息启动流程，消息数据为输入，写入赋值变量（assignment_var）。
 */
public class MessageStarterParser implements NodeParser, Const {

	@Override
	public void parse(NodeBuilder node, Map<String, Object> item) {
		String var = NodeUtil.required(node, item, ASSIGNMENT_VAR);
		Resource res = ServiceFlowParser.getResource(node.getFlowBuilder(),
				NodeUtil.required(node, item, MQ_SUBSCRIBER), node.getTitle());
		ServiceFlowParser.setStarter(node.getFlowBuilder(), new MessageStarter(var,
				ServiceFlowParser.getServiceFlowId(node.getFlowBuilder()), ISC_MQ_SUBSCRIBER + "/" + res.getId()));
	}

	/**
	 * 启用时登记：订阅收到的每条消息启动流程的已发布版本（见 EventWaitingUtil.raise）
	 */
	public static class MessageStarter extends ManualStarterParser.CallerStarter {
		private final String var;
		private final long flowId;
		private final String event;

		/**
		 * Passing MESSAGE up keeps getType correct, while the parent's empty enable and disable
		 * are replaced below.
		 */
		MessageStarter(String var, long flowId, String event) {
			super(Type.MESSAGE);
			this.var = var;
			this.flowId = flowId;
			this.event = event;
		}

		@Override
		public void enable() {
			EventWaitingUtil.registerStarter(flowId, event, var);
		}

		@Override
		public void disable() {
			EventWaitingUtil.deleteStarters(flowId);
		}

		/**
		 * 接收消息数据的变量
		 */
		public String getAssignValName() {
			return var;
		}
	}
}
