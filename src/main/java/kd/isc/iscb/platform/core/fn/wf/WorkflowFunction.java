/*
 * Shared by the workflow functions: ids turns their id argument into a string list for
 * ExecuteWfUtil, and toMaps turns the returned WorkflowInfo list into maps scripts can read.
 */
package kd.isc.iscb.platform.core.fn.wf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.WorkflowInfo;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 工作流脚本函数的共用部分：id 参数（一个或列表）与流程信息的 Map 形式。
 */
abstract class WorkflowFunction implements NativeFunction {

	/**
	 * A Collection gives one entry per element in iteration order, so [101, 102] yields two ids;
	 * any other value gives a one-element list.
	 */
	static List<String> ids(Object value) {
		List<String> ids = new ArrayList<String>();
		if (value instanceof Collection) {
			for (Object id : (Collection<?>) value) {
				ids.add(D.s(id));
			}
		} else {
			ids.add(D.s(value));
		}
		return ids;
	}

	static List<Map<String, Object>> toMaps(List<WorkflowInfo> infos) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(infos.size());
		for (WorkflowInfo info : infos) {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			map.put("procInstId", info.getProcInstId());
			map.put("name", info.getName());
			// The state enum is stored by name, and a null state stays null instead of failing on
			// name().
			map.put("state", info.getState() == null ? null : info.getState().name());
			map.put("businessKey", info.getBusinessKey());
			map.put("createDate", info.getCreateDate());
			map.put("modifyDate", info.getModifyDate());
			map.put("procDefId", info.getProcDefId());
			list.add(map);
		}
		return list;
	}
}
