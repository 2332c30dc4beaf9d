/*
 * Turns a data retrieval node into a DataRetrieverApplication. The schema, target variable,
 * fields, filters, sorts and parameters are read from the configuration once, and value
 * expressions are compiled into getters. Whether the target variable is an array is worked out
 * here and passed on as isArray, together with the RESULT_IS_MAP flag.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.platform.core.sf.runtime.n.DataRetrieverApplication;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.flow.core.VariableBuilder;

/**
 * 取数：从集成对象（data_schema.id）按字段、过滤、排序、参数读数，写入赋值变量（assignment_var）。
 * 过滤值（filter_value）与参数值（param_value）为表达式，过滤值标为固定（filter_value_fixed）时为原样文本。
 */
public class DataRetrieverParser implements NodeParser, Const {

	@SuppressWarnings("unchecked")
	@Override
	public void parse(NodeBuilder node, Map<String, Object> item) {
		Map<String, Object> schema = (Map<String, Object>) item.get(DATA_SCHEMA);
		// The schema id comes from the nested data_schema map, and the schema itself is looked up
		// here at parse time.
		long schemaId = D.l(schema == null ? null : schema.get(ID));
		String var = NodeUtil.required(node, item, ASSIGNMENT_VAR);
		VariableBuilder variable = node.getVariable(var);
		// A name not declared as a flow variable counts as non-array instead of failing.
		boolean isArray = variable != null && variable.isArray();
		List<Map<String, Object>> filters = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> f : list(item.get(FILTER_ENTRIES))) {
			Map<String, Object> filter = new LinkedHashMap<String, Object>(f);
			// Each filter entry is copied, so the definition map is left untouched. Unless the
			// entry is marked fixed, its value is replaced by a compiled getter; a fixed value
			// stays literal text.
			if (!D.x(f.get(FILTER_VALUE_FIXED))) {
				filter.put(FILTER_VALUE, NodeUtil.getter(node, f.get(FILTER_VALUE)));
			}
			filters.add(filter);
		}
		List<Map<String, Object>> params = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> p : list(item.get("param_entries"))) {
			Map<String, Object> param = new LinkedHashMap<String, Object>(p);
			// Parameter values are always compiled as expressions; parameters have no fixed
			// option.
			param.put("param_value", NodeUtil.getter(node, p.get("param_value")));
			params.add(param);
		}
		// Field and sort entries are passed as configured, or as empty lists when missing.
		node.biz(new DataRetrieverApplication(MetaDataSchema.get(schemaId), var, list(item.get("field_entries")), filters,
				list(item.get("sort_entries")), params, isArray, D.x(item.get(RESULT_IS_MAP))));
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> list(Object value) {
		// Any non-list value, null included, gives a new empty list; a list is returned as is,
		// without a copy.
		return value instanceof List ? (List<Map<String, Object>>) value : new ArrayList<Map<String, Object>>(0);
	}
}
