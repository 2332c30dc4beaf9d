/*
 * Builds trace information from the runtime's JSON form. Each entry in its executions list is
 * copied and given the title of the execution's definition. An entry is kept when no tag is given
 * or when its id equals the tag.
 */
package kd.isc.iscb.platform.core.sf.runtime;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.FlowRuntime;

/**
 * 流程实例的跟踪信息：编号、状态和未结束的节点执行。
 */
public class ActivitySync {

	/**
	 * @param tag 执行 id；给出时只列该执行
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> getTraceInfo(FlowRuntime runtime, String tag) {
		Map<String, Object> info = new LinkedHashMap<String, Object>();
		info.put("number", ProcessRuntime.getNumber(runtime));
		info.put("state", ProcessRuntime.getState(runtime).name());
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> m : (List<Map<String, Object>>) runtime.toJson().get("executions")) {
			String id = D.s(m.get("id"));
			// An unknown tag gives an empty executions list.
			if (tag == null || tag.equals(id)) {
				Execution e = runtime.getExecution(id);
				// Copying keeps the added title out of the map returned by toJson.
				Map<String, Object> item = new LinkedHashMap<String, Object>(m);
				item.put("title", e.getDefine().getTitle());
				list.add(item);
			}
		}
		info.put("executions", list);
		return info;
	}
}
