/*
 * Resolves a dotted path against the source row. eval first tries the whole path as a key, so a
 * flat row holding "a.b" is read directly, and otherwise walks the split names with the recursive
 * get. Stepping into a collection or array maps the rest of the path over each row and flattens
 * nested arrays, giving one element per leaf row.
 */
package kd.isc.iscb.platform.core.dc.e.v;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.dc.meta.DataCopyTransformer;

/**
 * Reads a property path from the source row: "a" is a field, "a.b" a field of the object or of
 * every row of the entry a. Through an entry the result is an array, one value per row.
 */
class PathEvaluator implements Evaluator {

	private final String path;
	private final String[] names;

	PathEvaluator(String path) {
		this.path = path;
		this.names = path.split("\\.");
	}

	@Override
	public Object eval(DataCopyTransformer param, Map<String, Object> src, PropertyAssembler a) {
		if (src.containsKey(path)) {
			return src.get(path);
		}
		return get(src, 0);
	}

	private Object get(Map<?, ?> map, int i) {
		return get(map, names, i);
	}

	private static Object get(Map<?, ?> map, String[] names, int i) {
		Object value = map.get(names[i]);
		// Stops at the last name or at the first null, so a missing intermediate object gives
		// null.
		if (i == names.length - 1 || value == null) {
			return value;
		}
		if (value instanceof Collection || value instanceof Object[]) {
			Collection<?> rows = value instanceof Collection ? (Collection<?>) value : java.util.Arrays.asList((Object[]) value);
			List<Object> result = new ArrayList<Object>(rows.size());
			for (Object row : rows) {
				// A row that is not a map adds a null element, keeping the result aligned with the
				// entry's rows.
				Object v = row instanceof Map ? get((Map<?, ?>) row, names, i + 1) : null;
				// Nested entries flatten: for e = [{s: [{x: 1}, {x: 2}]}, {s: [{x: 3}]}], "e.s.x"
				// gives [1, 2, 3].
				if (v instanceof Object[]) {
					for (Object o : (Object[]) v) {
						result.add(o);
					}
				} else {
					result.add(v);
				}
			}
			return result.toArray();
		}
		if (value instanceof Map) {
			return get((Map<?, ?>) value, names, i + 1);
		}
		// A scalar in the middle of the path gives null.
		return null;
	}

	@Override
	public boolean runOnSource() {
		return true;
	}

	@Override
	public String toString() {
		return path;
	}
}
