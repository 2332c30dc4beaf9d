/*
 * Shared parser for nodes that call a referenced resource; each subclass chooses only the
 * configuration key that holds the alias.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.platform.core.sf.runtime.n.ApiFunctionApplication;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.NodeBuilder;

/**
 * 调用引入资源（按别名）的节点：参数（params，每项 param_name、param_value 表达式）依次作为调用参数，结果写入 result_var。
 */
abstract class CallParser implements NodeParser {
	private final String key;

	/**
	 * @param key 节点配置中资源别名的键
	 */
	CallParser(String key) {
		this.key = key;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void parse(NodeBuilder node, Map<String, Object> item) {
		// The alias is required, and the resource must be among the flow's resources by alias or
		// by id; either failure throws at parse time and names the node.
		Resource res = ServiceFlowParser.getResource(node.getFlowBuilder(), NodeUtil.required(node, item, key),
				node.getTitle());
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		Object list = item.get("params");
		// Parameter expressions are compiled now and keyed by name in configured order. A missing
		// or non-list params gives an empty map, and a repeated name keeps only its last
		// expression.
		if (list instanceof List) {
			for (Map<String, Object> p : (List<Map<String, Object>>) list) {
				params.put(D.s(p.get("param_name")), NodeUtil.getter(node, p.get("param_value")));
			}
		}
		// ApiFunctionApplication receives the resource, the compiled parameters and the setter for
		// the result.
		node.biz(new ApiFunctionApplication(res, params, NodeUtil.setter(node, item.get("result_var"))));
	}
}
