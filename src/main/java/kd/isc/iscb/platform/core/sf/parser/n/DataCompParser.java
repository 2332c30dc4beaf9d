/*
 * Turns a data comparison node into a runtime action that starts a comparison task. Expressions
 * are compiled once at parse time. The scheme is loaded and a task created on every execution.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.datacomp.DataCompTask;
import kd.isc.iscb.platform.core.sf.ExprGetter;
import kd.isc.iscb.platform.core.sf.ExprSetter;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.platform.core.sf.runtime.n.ApiFunctionApplication;
import kd.isc.iscb.platform.core.sf.runtime.n.NodeApplication;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.NodeBuilder;

/**
 * 数据对账：以参数（params，每项 param_name、param_value 表达式）启动对账方案（data_comp 为方案 id），
 * 对账实例的 id 写入 result_var（方案已在运行时为空）。
 */
public class DataCompParser implements NodeParser {

	@SuppressWarnings("unchecked")
	@Override
	public void parse(NodeBuilder node, Map<String, Object> item) {
		// The scheme id is required at parse time, but the scheme record itself is loaded only
		// when the node runs.
		final long compId = D.l(NodeUtil.required(node, item, "data_comp"));
		final Map<String, Object> params = new LinkedHashMap<String, Object>();
		Object list = item.get("params");
		if (list instanceof List) {
			// Same params layout as CallParser; a repeated name replaces the earlier expression.
			for (Map<String, Object> p : (List<Map<String, Object>>) list) {
				params.put(D.s(p.get("param_name")), NodeUtil.getter(node, p.get("param_value")));
			}
		}
		final ExprSetter result = NodeUtil.setter(node, item.get("result_var"));
		// Runs on each execution: it loads the scheme, evaluates the parameters against this
		// execution and creates a task.
		node.biz(new NodeApplication(e -> {
			DynamicObject comp = BusinessDataServiceHelper.loadSingle(compId, "isc_data_comp");
			DynamicObject exe = DataCompTask.create(comp, ApiFunctionApplication.getInputMap(e, params),
					DataCompTask.InitType.SF_ASYN);
			// When creation returns null, nothing is started.
			if (exe != null) {
				DataCompTask.start(exe);
			}
			// The result variable gets the task's primary key, or null when no task was created.
			NodeUtil.set(e, result, exe == null ? null : exe.getPkValue());
		}));
	}
}
