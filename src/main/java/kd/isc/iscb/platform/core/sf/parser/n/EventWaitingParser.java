/*
 * Compiles a wait-for-event node in three parts. First, business that registers the waiting
 * execution together with the variable to fill and the flow's mutex and priority. Second, the
 * waiting flag, so the execution stops at this node. Third, a flow trigger that enables or
 * disables the event for this flow id. getEvent supplies the event name and is overridden for
 * message waiting.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.Map;

import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.FlowTrigger;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.platform.core.sf.runtime.n.EventWaitingUtil;
import kd.isc.iscb.platform.core.sf.runtime.n.NodeApplication;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.FlowBuilder;
import kd.isc.iscb.util.flow.core.NodeBuilder;

/**
 * 事件等待：登记等待自定义事件（event），事件发生后事件数据写入赋值变量（assignment_var），流程继续。
 */
public class EventWaitingParser implements NodeParser, Const {

	@Override
	public void parse(NodeBuilder node, Map<String, Object> item) {
		FlowBuilder builder = node.getFlowBuilder();
		// Event name, variable and flow id are fixed at parse time, while mutex and priority are
		// read from the running flow on each execution.
		final String event = getEvent(node, item);
		final String var = NodeUtil.required(node, item, ASSIGNMENT_VAR);
		final long flowId = ServiceFlowParser.getServiceFlowId(builder);
		node.biz(new NodeApplication(e -> {
			Flow flow = e.getRuntime().getFlow();
			EventWaitingUtil.register(e, flowId, event, var, ServiceFlowParser.getMutex(flow),
					ServiceFlowParser.getPriority(flow));
		}));
		node.setWaiting(true);
		ServiceFlowParser.addTrigger(builder, new FlowTrigger() {
			@Override
			public void enable() {
				EventWaitingUtil.enableEvents(flowId, event);
			}

			@Override
			public void disable() {
				EventWaitingUtil.disableEvents(flowId);
			}
		});
	}

	/**
	 * 所等待事件的名称
	 */
	protected String getEvent(NodeBuilder node, Map<String, Object> item) {
		return ISC_USER_DEFINED_EVENT_PREFIX + NodeUtil.required(node, item, "event");
	}
}
