/*
 * Validates request bodies for scheme and trigger APIs before they run. Both entry points require
 * a non-null body. The types that carry rows also require a "data" entry that is a Collection or a
 * Map. A failure throws IscBizException naming the API number.
 */
package kd.isc.iscb.platform.core.api;

import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.except.IscBizException;

/**
 * Checks the body of a call to a trigger or scheme API before anything runs.
 */
public class CheckApiParamUtil {

	/**
	 * A body is required; PUSH needs its rows under "data".
	 */
	public static void checkTriggerInput(DynamicObject api, Map<String, Object> data) {
		checkBody(api, data);
		if ("PUSH".equals(api.getString("execution_type"))) {
			checkRows(api, data);
		}
	}

	/**
	 * A body is required; TRANSFER and PUSH need their rows under "data".
	 */
	public static void checkDcInput(DynamicObject api, Map<String, Object> data) {
		checkBody(api, data);
		String type = api.getString("type");
		if ("TRANSFER".equals(type) || "PUSH".equals(type)) {
			checkRows(api, data);
		}
	}

	private static void checkBody(DynamicObject api, Map<String, Object> data) {
		if (data == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("集成API（%s）的请求参数不能为空。", "CheckApiParamUtil_0",
					"isc-iscb-platform-core", new Object[0]), api.getString("number")));
		}
	}

	/**
	 * This is called only after checkBody, so data is non-null here.
	 */
	private static void checkRows(DynamicObject api, Map<String, Object> data) {
		Object rows = data.get("data");
		// A missing key, a null value or a scalar fails. An empty list or map passes, because only
		// the type is checked.
		if (!(rows instanceof Collection || rows instanceof Map)) {
			throw new IscBizException(String.format(ResManager.loadKDString("集成API（%s）的请求参数中缺少数据（data）。", "CheckApiParamUtil_1",
					"isc-iscb-platform-core", new Object[0]), api.getString("number")));
		}
	}
}
