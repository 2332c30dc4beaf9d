/*
 * Gives the node business that terminates the whole flow runtime of the arriving execution, not
 * just that one execution.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.Map;

import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.platform.core.sf.runtime.n.NodeApplication;
import kd.isc.iscb.util.flow.core.NodeBuilder;

/**
 * 终止节点：到达时结束整个流程（其他分支上的执行一并结束），流程实例为已撤销。
 */
public class EndTerminationParser implements NodeParser {

	@Override
	public void parse(NodeBuilder node, Map<String, Object> item) {
		node.biz(new NodeApplication(e -> e.getRuntime().terminate()));
	}
}
