/*
 * Adds no business to the node, so an execution reaching it finishes with nothing to run.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.Map;

import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.util.flow.core.NodeBuilder;

/**
 * 结束节点：没有业务，所有执行到达结束节点后流程完成。
 */
public class EmptyNodeParser implements NodeParser {

	@Override
	public void parse(NodeBuilder node, Map<String, Object> item) {
		// 无业务
	}
}
