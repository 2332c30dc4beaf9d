/*
 * Script function that turns platform DynamicObjects into maps through
 * DynamicObjectUtil.object2Map, and rebuilds every map and collection as a new LinkedHashMap or
 * ArrayList, so objects nested at any depth are flattened.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * flatObjectToMapOrList(value): the value with its platform objects turned into plain maps and
 * lists, at every level.
 */
public class FlatObjectToMapOrList implements NativeFunction {

	@Override
	public String name() {
		return "flatObjectToMapOrList";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		// Only the first argument is used; calling with no arguments throws
		// ArrayIndexOutOfBoundsException.
		return flat(args[0]);
	}

	private static Object flat(Object value) {
		if (value instanceof DynamicObject) {
			// The converted map is flattened again, because its values may hold more objects.
			return flat(DynamicObjectUtil.object2Map((DynamicObject) value));
		}
		if (value instanceof Map) {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				// Keys become text through String.valueOf, so a null key becomes "null" and two
				// keys with the same text end up as a single entry.
				map.put(String.valueOf(e.getKey()), flat(e.getValue()));
			}
			return map;
		}
		if (value instanceof Collection) {
			List<Object> list = new ArrayList<Object>(((Collection<?>) value).size());
			for (Object o : (Collection<?>) value) {
				list.add(flat(o));
			}
			return list;
		}
		return value;
	}
}
