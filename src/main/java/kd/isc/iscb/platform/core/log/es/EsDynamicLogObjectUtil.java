/*
 * Converts log entities to JSON text through a map and back, using DynamicObjectUtil for the map
 * step and Json for the text.
 */
package kd.isc.iscb.platform.core.log.es;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.misc.Json;

/**
 * 日志对象与其JSON文本（迁移到ES或日志库时保存的单据数据）之间的转换。
 */
public class EsDynamicLogObjectUtil {

	public static String objectToJson(DynamicObject log) {
		return Json.toString(DynamicObjectUtil.object2Map(log));
	}

	@SuppressWarnings("unchecked")
	public static DynamicObject jsonToObject(String entity, String json) {
		// JSON that is not an object fails the map cast with ClassCastException.
		return DynamicObjectUtil.map2Object(entity, (Map<String, Object>) Json.toObject(json));
	}
}
