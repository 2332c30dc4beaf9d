/*
 * Static helpers for health checks: resolving a check item by number, finding the table of an
 * entity, and building the parameter map that opens a detail view.
 */
package kd.isc.iscb.platform.core.rc;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

public class Util {

	/**
	 * 按编号取检测项，编号不存在时报错。
	 */
	public static CheckItem getCheckItem(String number) {
		try {
			return CheckItem.valueOf(number);
		} catch (IllegalArgumentException e) {
			// Rethrows with a localized message naming the unknown number and keeps the original
			// as cause. A null number throws NullPointerException from valueOf instead.
			throw new IllegalArgumentException(String.format(ResManager.loadKDString("未知的检测项：%s", "Util_0",
					"isc-iscb-platform-core", new Object[0]), number), e);
		}
	}

	/**
	 * 统计资源数所用的FROM部分（实体的表），没有表的实体为null。
	 */
	public static String getQueryEntitySql(String entityEnumName) {
		// An unknown entity name throws IllegalArgumentException from valueOf.
		return EntityEnum.valueOf(entityEnumName).getTableName();
	}

	public static Map<String, Object> getViewDetailParams(String showType, String entity) {
		return getViewDetailParams(showType, entity, null);
	}

	/**
	 * 打开明细界面的参数：界面方式、实体，及单个资源的id。
	 */
	public static Map<String, Object> getViewDetailParams(String showType, String entity, String id) {
		// The id key is left out when id is null, so the two-argument overload gives a map with
		// type and entity only.
		Map<String, Object> params = new HashMap<>(4);
		params.put("type", showType);
		params.put("entity", entity);
		if (id != null) {
			params.put("id", id);
		}
		return params;
	}
}
