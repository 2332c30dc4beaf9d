/*
 * Installs a timer starter. parse only checks the cron expression and captures the flow id, the
 * title and the whole node configuration. enable registers a cron job for the flow with the
 * optional start and end times, and disable removes it.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.FlowStarter;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.platform.core.startjob.CronJobUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.NodeBuilder;

/**
 * 定时启动：按 cron 表达式（cron_expr）在开始、结束时间（start_time、end_time）之间定时启动流程。
 */
public class TimerStarterParser implements NodeParser, Const {

	@Override
	public void parse(NodeBuilder node, Map<String, Object> item) {
		String cron = NodeUtil.required(node, item, CRON_EXPR);
		long flowId = ServiceFlowParser.getServiceFlowId(node.getFlowBuilder());
		ServiceFlowParser.setStarter(node.getFlowBuilder(), new TimerStarter(flowId, node.getTitle(), cron, item));
	}

	static class TimerStarter implements FlowStarter {
		private final long flowId;
		private final String title;
		private final String cron;
		/**
		 * Kept whole so that start and end times are read when enable runs, not at parse time.
		 */
		private final Map<String, Object> item;

		TimerStarter(long flowId, String title, String cron, Map<String, Object> item) {
			this.flowId = flowId;
			this.title = title;
			this.cron = cron;
			this.item = item;
		}

		@Override
		public Type getType() {
			return Type.TIMER;
		}

		@Override
		public void enable() {
			// enable always runs disable first, so it starts from the same state that disable
			// leaves.
			CronJobUtil.disable(flowId);
			// The job's user is the user of the current request, which is whoever triggers enable.
			CronJobUtil.enable("isc_service_flow", cron, D.t(item.get(START_TIME)), D.t(item.get(END_TIME)), flowId,
					title, D.l(RequestContext.get().getUserId()));
		}

		@Override
		public void disable() {
			CronJobUtil.disable(flowId);
		}
	}
}
