/*
 * Turns an integration-schema stage node into runtime business. At parse time it resolves the
 * schema resource, the stage function and both expressions once. At run time each execution
 * evaluates the source, passes it as the single argument to the stage, and stores the result.
 * Subclasses only choose the stage function through stage(schemaId).
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.Map;

import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.ExprGetter;
import kd.isc.iscb.platform.core.sf.ExprSetter;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.platform.core.sf.runtime.n.NodeApplication;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 按集成方案（data_copy 为资源别名）处理数据的节点：源表达式（src_var）的值交给方案的一个阶段，结果写入 tar_var。
 */
abstract class DataStageParser implements NodeParser, Const {

	@Override
	public void parse(NodeBuilder node, Map<String, Object> item) {
		Resource res = ServiceFlowParser.getResource(node.getFlowBuilder(), NodeUtil.required(node, item, DATA_COPY),
				node.getTitle());
		final NativeFunction stage = stage(res.getId());
		final ExprGetter src = NodeUtil.getter(node, NodeUtil.required(node, item, SRC_VAR));
		// The target may be blank. In that case the setter is null and NodeUtil.set drops the
		// stage result, though the stage still runs.
		final ExprSetter tar = NodeUtil.setter(node, item.get(TAR_VAR));
		node.biz(new NodeApplication(e -> NodeUtil.set(e, tar, stage.call(null, new Object[] { src.get(e) }))));
	}

	abstract NativeFunction stage(long schemaId);
}
