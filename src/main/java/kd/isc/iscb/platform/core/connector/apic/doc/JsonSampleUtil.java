/*
 * Builds sample JSON for an integration object. toJsonString and toJSONObject start sample at
 * depth 0, and sample recurses into referenced objects found by number within the same group.
 * Field order follows the object's property entries because the JSONObjects are created ordered.
 * Recursion stops three levels below the root, and the requires tree prunes fields level by level.
 */
package kd.isc.iscb.platform.core.connector.apic.doc;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;

/**
 * 按集成对象的字段生成接口文档中的JSON示例：文本为""，数值为0，布尔为false，分录为一行示例的数组，
 * 引用和结构为嵌套对象。
 */
public class JsonSampleUtil {

	/**
	 * 同一数据源中编码为dataSchema的集成对象。
	 */
	public static DynamicObject findMetaByDataSchema(DynamicObject meta, String dataSchema) {
		// Matches both the group of meta and the number, so an object with the same number in
		// another group is never used.
		QFilter filter = new QFilter("group", "=", meta.getLong("group_id")).and(new QFilter("number", "=", dataSchema));
		return MetaDataSchema.getOneByFilter(filter);
	}

	public static String toJsonString(long metaId) {
		// WriteMapNullValue keeps entries whose value is null, and PrettyFormat adds indentation.
		return JSON.toJSONString(toJSONObject(metaId, null), SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue);
	}

	/**
	 * requires为空时取全部字段，否则只取其中的字段（嵌套字段的值为下级的requires）。
	 */
	public static JSONObject toJSONObject(long metaId, Map<String, Object> requires) {
		// Passing null for requires keeps every field at every level.
		return sample(MetaDataSchema.get(metaId), requires, 0);
	}

	/**
	 * 执行类接口的返回结果：成功标志和数据。
	 */
	public static JSONObject toJSONObjectResult(long metaId, Map<String, Object> requires) {
		// Ordered so success, message and data print in that order.
		JSONObject result = new JSONObject(true);
		result.put("success", true);
		result.put("message", "");
		result.put("data", toJSONObject(metaId, requires));
		return result;
	}

	@SuppressWarnings("unchecked")
	private static JSONObject sample(DynamicObject meta, Map<String, Object> requires, int depth) {
		JSONObject obj = new JSONObject(true);
		for (DynamicObject prop : meta.getDynamicObjectCollection("prop_entryentity")) {
			String name = prop.getString("prop_name");
			// A null or empty map keeps every field. For example, requires {"a":1,"e":{"x":1}}
			// keeps only a and e, and passes {"x":1} down for e.
			if (requires != null && !requires.isEmpty() && !requires.containsKey(name)) {
				continue;
			}
			// String.valueOf turns a missing type into "null", which fails every prefix check and
			// falls to the "" sample.
			String type = String.valueOf(prop.getString("data_type"));
			Object sub = requires == null ? null : requires.get(name);
			// The root is depth 0, so objects at depth 3 no longer look up references. A
			// self-referencing object therefore nests three times, and at the last level its
			// reference fields get scalar samples.
			DynamicObject ref = depth < 3 && prop.getString("data_schema") != null ? findMetaByDataSchema(meta, prop.getString("data_schema")) : null;
			if (ref != null && (type.startsWith("ENTRIES") || type.startsWith("REF") || type.startsWith("STRUCT"))) {
				// A leaf value such as 1 is not a Map, so the child receives null and keeps all of
				// its fields.
				JSONObject child = sample(ref, sub instanceof Map ? (Map<String, Object>) sub : null, depth + 1);
				// ENTRIES become a one-element array holding the child; REF and STRUCT use the
				// child itself. The test is a prefix match, not an exact one.
				obj.put(name, type.startsWith("ENTRIES") ? new JSONArray(java.util.Collections.<Object> singletonList(child)) : child);
			} else {
				obj.put(name, sampleValue(type));
			}
		}
		return obj;
	}

	private static Object sampleValue(String type) {
		// The match is exact and case-sensitive. ENTRIES or ARRAY without a found reference give
		// an empty array, and any other type, such as a date, gives "".
		switch (type) {
			case "INT":
			case "INTEGER":
			case "LONG":
			case "BIGINT":
			case "DECIMAL":
			case "NUMBER":
				return 0;
			case "BOOLEAN":
				return false;
			case "ENTRIES":
			case "ARRAY":
				return new JSONArray();
			default:
				return "";
		}
	}
}
