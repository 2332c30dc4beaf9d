/*
 * Static helpers the CSV and XLSX script functions share for reading their arguments. toBytes and
 * charset turn content into bytes, rows casts the elements of a row collection to maps, and
 * columns fixes the column order.
 */
package kd.isc.iscb.platform.core.dc.f.script.a;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * Shared argument handling of the CSV and XLSX functions: content as bytes (text is UTF-8 or the
 * given charset), rows as maps, columns given or taken from the rows' keys in order.
 */
abstract class DataFileFnc implements NativeFunction {

	static byte[] toBytes(Object content, Charset cs) {
		if (content instanceof byte[]) {
			return (byte[]) content;
		}
		String s = D.s(content);
		// Null content gives an empty array rather than failing.
		return s == null ? new byte[0] : s.getBytes(cs);
	}

	static Charset charset(Object[] args, int i) {
		// UTF-8 applies when the argument is missing or D.s gives null for it.
		return args.length > i && D.s(args[i]) != null ? Charset.forName(D.s(args[i])) : StandardCharsets.UTF_8;
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> rows(Object value) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		// A value that is not a collection gives an empty list; an element that is not a map fails
		// the cast below with ClassCastException.
		if (value instanceof Collection) {
			for (Object o : (Collection<Object>) value) {
				rows.add((Map<String, Object>) o);
			}
		}
		return rows;
	}

	static List<String> columns(Object[] args, int i, List<Map<String, Object>> rows) {
		Set<String> columns = new LinkedHashSet<String>();
		// A given column collection wins, keeping its order and dropping duplicates; otherwise the
		// row keys are merged in first-seen order, so rows with keys {a, b} and {b, c} give a, b,
		// c.
		if (args.length > i && args[i] instanceof Collection) {
			for (Object c : (Collection<?>) args[i]) {
				columns.add(D.s(c));
			}
		} else {
			for (Map<String, Object> row : rows) {
				columns.addAll(row.keySet());
			}
		}
		return new ArrayList<String>(columns);
	}
}
