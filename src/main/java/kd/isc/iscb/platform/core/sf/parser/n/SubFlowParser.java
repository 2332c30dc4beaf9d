/*
 * Compiles a sub-flow node. The sub-flow resource and the input getters are resolved at parse
 * time. At run time the inputs are evaluated in order and passed to ServiceFlowEngine.start along
 * with the parent runtime id, the calling execution id and the node title. The node then waits.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.ExprGetter;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.ServiceFlowEngine;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.platform.core.sf.runtime.n.NodeApplication;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.NodeBuilder;

/**
 * 子流程：以输入表达式（inputs，依次对应子流程的输入变量）启动引入的服务流程（sub_flow 为资源别名）并等待；
 * 子流程完成后，其输出变量写入本流程的同名变量，流程继续。
 */
public class SubFlowParser implements NodeParser, Const {

	@Override
	public void parse(NodeBuilder node, Map<String, Object> item) {
		final Resource flow = ServiceFlowParser.getResource(node.getFlowBuilder(), NodeUtil.required(node, item, SUB_FLOW),
				node.getTitle());
		final List<ExprGetter> inputs = NodeUtil.getters(node, item.get("inputs"));
		final String title = node.getTitle();
		// The released flow id is looked up when the node runs, not when it is parsed.
		node.biz(new NodeApplication(e -> ServiceFlowEngine.start(ServiceFlowParser.findReleasedFlowId(flow.getId()),
				NodeUtil.eval(e, inputs), D.l(e.getRuntime().getId()), e.getId(), title)));
		node.setWaiting(true);
	}
}
