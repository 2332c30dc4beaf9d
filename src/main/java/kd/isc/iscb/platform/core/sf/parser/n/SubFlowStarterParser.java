/*
 * Marks the flow as started by a parent flow. It reuses CallerStarter with type SUB_FLOW, so
 * enabling or disabling registers nothing.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.Map;

import kd.isc.iscb.platform.core.sf.FlowStarter;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.util.flow.core.NodeBuilder;

/**
 * 子流程启动：流程由父流程的子流程节点启动。
 */
public class SubFlowStarterParser implements NodeParser {

	@Override
	public void parse(NodeBuilder node, Map<String, Object> item) {
		ServiceFlowParser.setStarter(node.getFlowBuilder(), new ManualStarterParser.CallerStarter(FlowStarter.Type.SUB_FLOW));
	}
}
