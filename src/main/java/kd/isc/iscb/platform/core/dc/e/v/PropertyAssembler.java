/*
 * Writes a value into a nested target map along a dotted path, one name per level of the recursive
 * set, creating missing objects and entry rows as LinkedHashMaps. At the last level the index
 * decides whether a null may replace what an earlier mapping wrote.
 */
package kd.isc.iscb.platform.core.dc.e.v;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.dc.meta.DataCopyTransformer;

/**
 * Puts a value at a target property path: "a" is a field; "e.b" is field b of every row of the
 * entry e (an array value fills one row per element) or of the object e. The index tells the
 * n-th mapping to the same path; a later mapping does not overwrite a value with null.
 */
public class PropertyAssembler {

	private final String path;
	private final String[] names;
	private final int index;

	public PropertyAssembler(DataCopyTransformer param, String targetPath, int index) {
		this.path = targetPath;
		this.names = targetPath.split("\\.");
		this.index = index;
	}

	public int getPathLength() {
		return names.length;
	}

	public String getField() {
		return names[names.length - 1];
	}

	public void set(Map<String, Object> tar, Object value) {
		set(tar, 0, value);
	}

	@SuppressWarnings("unchecked")
	private void set(Map<String, Object> map, int i, Object value) {
		String name = names[i];
		if (i == names.length - 1) {
			// Only index 0 may write null over an existing key; later mappings write null only
			// where the key is absent, so a field mapped twice keeps the first non-null value.
			if (index == 0 || value != null || !map.containsKey(name)) {
				map.put(name, value);
			}
			return;
		}
		Object child = map.get(name);
		// An array value, or a collection already stored under this name, switches to entry mode.
		if (value instanceof Object[] || child instanceof Collection) {
			Object[] values = value instanceof Object[] ? (Object[]) value : null;
			List<Map<String, Object>> rows = child instanceof List ? (List<Map<String, Object>>) child
					: new ArrayList<Map<String, Object>>();
			map.put(name, rows);
			// An array of n values ensures n rows and sets one element per row; a scalar goes to
			// every existing row, or to one new row when the entry is empty. Example: "e.b" with
			// [1, 2] on an empty target gives e = [{b: 1}, {b: 2}].
			int size = values == null ? Math.max(rows.size(), 1) : values.length;
			while (rows.size() < size) {
				rows.add(new LinkedHashMap<String, Object>());
			}
			for (int r = 0; r < size; r++) {
				set(rows.get(r), i + 1, values == null ? value : values[r]);
			}
			return;
		}
		// Anything other than a map under this name is replaced by a new object.
		Map<String, Object> obj = child instanceof Map ? (Map<String, Object>) child : new LinkedHashMap<String, Object>();
		map.put(name, obj);
		set(obj, i + 1, value);
	}

	@Override
	public String toString() {
		return path;
	}
}
