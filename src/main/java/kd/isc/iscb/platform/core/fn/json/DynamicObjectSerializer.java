/*
 * Serializes a DynamicObject by walking its entity type's properties in declared order into a map
 * and handing that map to Json.toString.
 */
package kd.isc.iscb.platform.core.fn.json;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.isc.iscb.util.misc.Json;

/**
 * DynamicObject 的 JSON 形式：按字段名的对象；引用的基础资料写为其 id，分录写为各行的对象。
 */
public class DynamicObjectSerializer implements Json.Serializer {

	@Override
	public Class<?> getTargetClass() {
		return DynamicObject.class;
	}

	@Override
	public String toJson(Object obj) {
		return Json.toString(toMap((DynamicObject) obj));
	}

	/**
	 * DynamicObject values shrink to their primary key without recursion, while collections are
	 * rebuilt row by row and recurse only into DynamicObject rows, so an entry row's own reference
	 * fields also become ids; other values and non-object rows pass through unchanged.
	 */
	private static Map<String, Object> toMap(DynamicObject obj) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
			Object value = obj.get(p.getName());
			if (value instanceof DynamicObject) {
				value = ((DynamicObject) value).getPkValue();
			} else if (value instanceof Collection) {
				List<Object> rows = new ArrayList<Object>();
				for (Object row : (Collection<?>) value) {
					rows.add(row instanceof DynamicObject ? toMap((DynamicObject) row) : row);
				}
				value = rows;
			}
			map.put(p.getName(), value);
		}
		return map;
	}
}
