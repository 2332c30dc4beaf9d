/*
 * Rejects the node at parse time every time. The thrown message carries the node title and the raw
 * type value from the configuration, and subclasses such as LoopBlockParser add nothing.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.NodeBuilder;

/**
 * 流程引擎尚不能运行的容器类节点（块、循环块、单据拆分）：发布时报错，不让流程带着不能运行的节点发布。
 */
abstract class UnsupportedNodeParser implements NodeParser {

	@Override
	public void parse(NodeBuilder node, Map<String, Object> item) {
		throw new IscBizException(String.format(ResManager.loadKDString("节点［%1$s］的类型（%2$s）暂不支持。",
				"UnsupportedNodeParser_0", "isc-iscb-platform-core", new Object[0]), node.getTitle(), item.get("type")));
	}
}
