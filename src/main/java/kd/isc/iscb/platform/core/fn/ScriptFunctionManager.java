/*
 * Looks up custom functions by id and returns a compiled ScriptFunction, reusing the last
 * compilation while the row's modifytime is unchanged. Every call still loads the row to read that
 * time, so a cache hit saves only the compilation.
 */
package kd.isc.iscb.platform.core.fn;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 按 id 取自定义函数（isc_custom_function：number 为函数名，params 为逗号分隔的参数名，script 为函数体）。
 * 编译结果按 id 与修改时间缓存，函数修改后重新编译。
 */
public class ScriptFunctionManager {
	/**
	 * Maps function id to an array of {modifytime value, compiled ScriptFunction}.
	 */
	private static final Map<Long, Object[]> CACHE = new ConcurrentHashMap<Long, Object[]>();

	public static ScriptFunction getFunction(long id) {
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, "isc_custom_function");
		if (obj == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("自定义函数（%s）不存在。",
					"ScriptFunctionManager_0", "isc-iscb-platform-core", new Object[0]), id));
		}
		Object version = obj.get("modifytime");
		Object[] cached = CACHE.get(id);
		// Reuse requires a non-null version whose D.s form equals the cached one. A row with no
		// modifytime is recompiled on every call.
		if (cached != null && D.s(version) != null && D.s(version).equals(D.s(cached[0]))) {
			return (ScriptFunction) cached[1];
		}
		List<String> params = new ArrayList<String>();
		String text = D.s(obj.get("params"));
		if (text != null) {
			// Splits on commas, trims each piece and drops empty ones, so "a, ,b " gives [a, b]. A
			// null params field gives no parameters.
			for (String p : text.split(",")) {
				if (!p.trim().isEmpty()) {
					params.add(p.trim());
				}
			}
		}
		ScriptFunction fn = new ScriptFunction(obj.getString("number"), params, obj.getString("script"));
		// Replaces any older entry for this id, so the cache holds at most one compiled version
		// per function.
		CACHE.put(id, new Object[] { version, fn });
		return fn;
	}
}
