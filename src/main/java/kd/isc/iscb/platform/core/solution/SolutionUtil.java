/*
 * Helpers shared by the solution jobs. convertToMap and getMainResources split an ordered resource
 * list into referenced and main resources by comparing entity#pk keys. getTimeField picks the time
 * column for each entity and getLocalTime reads it for a local record. toDtsContent serializes a
 * resource into an entry's content.
 */
package kd.isc.iscb.platform.core.solution;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.imp.FileResourceUtil;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

/**
 * 方案（资源包）资源的辅助方法；资源以“实体#主键”为键。
 */
public class SolutionUtil {

	/**
	 * The resources of all that are not among mains (the referenced ones), keyed by full key, in
	 * the order of all.
	 */
	public static Map<String, DynamicObject> convertToMap(List<DynamicObject> all, List<DynamicObject> mains) {
		// The key set is built once so each lookup takes constant time.
		Set<String> mainKeys = keys(mains);
		Map<String, DynamicObject> map = new LinkedHashMap<String, DynamicObject>();
		for (DynamicObject o : all) {
			String key = getFullKey(o);
			if (!mainKeys.contains(key)) {
				// If all holds the same key twice, the key keeps its first position but maps to
				// the later object.
				map.put(key, o);
			}
		}
		return map;
	}

	/**
	 * The resources of all that are among mains, in the order of all.
	 */
	public static List<DynamicObject> getMainResources(List<DynamicObject> all, List<DynamicObject> mains) {
		Set<String> mainKeys = keys(mains);
		// The capacity is only a hint; main resources missing from all are simply absent from the
		// result.
		List<DynamicObject> list = new ArrayList<DynamicObject>(mains.size());
		for (DynamicObject o : all) {
			if (mainKeys.contains(getFullKey(o))) {
				list.add(o);
			}
		}
		return list;
	}

	public static String getFullKey(String entity, String pk) {
		// Example: entity e with pk 42 gives the key e#42.
		return entity + '#' + pk;
	}

	public static String getFullKey(DynamicObject o) {
		return getFullKey(o.getDataEntityType().getName(), D.s(o.getPkValue()));
	}

	/**
	 * The value of the entity's time field in the local record; null when the entity has no such
	 * field or the record does not exist here.
	 */
	public static Timestamp getLocalTime(String entity, String pk) {
		String field = getTimeField(entity);
		// This is checked first so an entity without the field returns null instead of failing in
		// the query.
		if (!EntityMetadataCache.getDataEntityType(entity).getProperties().containsKey(field)) {
			return null;
		}
		Object id = FileResourceUtil.parseResPK(pk, entity);
		DynamicObject obj = QueryServiceHelper.queryOne(entity, field, new QFilter[] { new QFilter("id", "=", id) });
		// D.t converts the stored value to a Timestamp.
		return obj == null ? null : D.t(obj.get(field));
	}

	public static String getTimeField(String entity) {
		// Entities that are not listed use modifytime.
		switch (entity) {
		case "isc_apic_permission":
			return "created_time";
		case "iscx_resource_ext":
			return "extended_time";
		default:
			return "modifytime";
		}
	}

	/**
	 * The resource's own remark (its remark field), or null when it has none.
	 */
	public static String getRemark(DynamicObject res) {
		return res.containsProperty("remark") ? D.s(res.get("remark")) : null;
	}

	/**
	 * The DTS content of a resource: its JSON with the markers $id, $entityname and $isref.
	 */
	public static String toDtsContent(DynamicObject data) {
		Map<String, Object> map = DynamicObjectUtil.object2Map(data);
		// The markers are put after the field map, so they overwrite any keys of the same name
		// from object2Map.
		map.put("$id", data.getPkValue());
		map.put("$entityname", data.getDynamicObjectType().getName());
		map.put("$isref", Boolean.FALSE);
		return Json.toString(map);
	}

	private static Set<String> keys(List<DynamicObject> objs) {
		Set<String> keys = new HashSet<String>();
		for (DynamicObject o : objs) {
			keys.add(getFullKey(o));
		}
		return keys;
	}
}
