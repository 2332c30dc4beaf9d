/*
 * Base for nodes that call a host-platform business service. Subclasses fix the cloud, app,
 * service and method and the two configuration keys, and parse turns a node into a call of
 * DispatchServiceHelper.invokeBizService.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.isc.iscb.platform.core.sf.ExprGetter;
import kd.isc.iscb.platform.core.sf.ExprSetter;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.platform.core.sf.runtime.n.NodeApplication;
import kd.isc.iscb.util.flow.core.NodeBuilder;

/**
 * 调用宿主平台微服务的节点：对象 id（id 键）与参数表达式（params_var）的值交给服务，结果写入结果变量。
 */
abstract class HostServiceParser implements NodeParser {
	private final String app;
	private final String cloud;
	private final String service;
	private final String method;
	private final String idKey;
	private final String resultKey;

	HostServiceParser(String cloud, String app, String service, String method, String idKey, String resultKey) {
		this.cloud = cloud;
		this.app = app;
		this.service = service;
		this.method = method;
		this.idKey = idKey;
		this.resultKey = resultKey;
	}

	@Override
	public void parse(NodeBuilder node, Map<String, Object> item) {
		// The id is the literal configured text, not an expression, and it is required; params_var
		// and the result key are optional.
		final String id = NodeUtil.required(node, item, idKey);
		final ExprGetter params = NodeUtil.getter(node, item.get("params_var"));
		final ExprSetter result = NodeUtil.setter(node, item.get(resultKey));
		// The argument array always has two slots, [id, params value], with null in the second
		// slot when no params expression is set.
		node.biz(new NodeApplication(e -> NodeUtil.set(e, result, DispatchServiceHelper.invokeBizService(cloud, app,
				service, method, new Object[] { id, params == null ? null : params.get(e) }))));
	}
}
