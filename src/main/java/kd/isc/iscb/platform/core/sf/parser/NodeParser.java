/*
 * Contract for turning one diagram node's configuration map into behaviour on its NodeBuilder.
 */
package kd.isc.iscb.platform.core.sf.parser;

import java.util.Map;

import kd.isc.iscb.util.flow.core.NodeBuilder;

/**
 * 把流程图中一个节点的配置解析为节点的业务逻辑。
 */
public interface NodeParser {
	void parse(NodeBuilder node, Map<String, Object> item);
}
