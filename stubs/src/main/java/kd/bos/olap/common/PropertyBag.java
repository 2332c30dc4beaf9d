// Stand-in for the host platform's OLAP property bag: named text values.
package kd.bos.olap.common;

import java.util.LinkedHashMap;
import java.util.Map;

public class PropertyBag {
	private final Map<String, String> values = new LinkedHashMap<>();

	public String get(String name) {
		return values.get(name);
	}

	public void set(String name, String value) {
		values.put(name, value);
	}

	@Override
	public String toString() {
		return values.toString();
	}
}
