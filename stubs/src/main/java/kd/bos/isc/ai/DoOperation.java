// Stand-in for the host platform's AI assistant operation helper: the record id an operation input names, given as
// the input itself or as its "id"; for an entity a text that is not a number is taken as the record's number.
package kd.bos.isc.ai;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DoOperation {
	public static Object getId(Object input) {
		return input instanceof Map ? ((Map<?, ?>) input).get("id") : input;
	}

	public static Object getId(String entity, Object input) {
		Object id = getId(input);
		if (id instanceof String && !((String) id).matches("-?\\d+")) {
			DynamicObject row = QueryServiceHelper.queryOne(entity, "id", new QFilter[] { new QFilter("number", "=", id) });
			if (row == null) {
				throw new IllegalArgumentException(entity + ": no record numbered " + id);
			}
			return row.get("id");
		}
		return id instanceof String ? Long.valueOf((String) id) : id;
	}
}
