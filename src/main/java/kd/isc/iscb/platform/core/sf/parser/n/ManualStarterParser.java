/*
 * Marks the flow as started by callers by setting a CallerStarter of type MANUAL as its starter.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.Map;

import kd.isc.iscb.platform.core.sf.FlowStarter;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.util.flow.core.NodeBuilder;

/**
 * 人工启动：流程由调用者（脚本、接口、界面）启动，发布时无需启用什么。
 */
public class ManualStarterParser implements NodeParser {

	@Override
	public void parse(NodeBuilder node, Map<String, Object> item) {
		ServiceFlowParser.setStarter(node.getFlowBuilder(), new CallerStarter(FlowStarter.Type.MANUAL));
	}

	/**
	 * 由调用者启动的流程的启动节点：人工启动、子流程启动
	 */
	static class CallerStarter implements FlowStarter {
		/**
		 * The only state a caller starter has. SubFlowStarterParser reuses this class with
		 * SUB_FLOW, and MessageStarter extends it with MESSAGE while overriding enable and
		 * disable.
		 */
		private final Type type;

		CallerStarter(Type type) {
			this.type = type;
		}

		@Override
		public Type getType() {
			return type;
		}

		@Override
		public void enable() {
			// 调用者启动，没有要登记的触发
		}

		@Override
		public void disable() {
			// 同上
		}
	}
}
