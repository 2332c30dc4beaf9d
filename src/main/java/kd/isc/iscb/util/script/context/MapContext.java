/*
 * Backs variables with a caller-owned Map, so changes made by the script show in that Map after
 * the run.
 */
package kd.isc.iscb.util.script.context;

import java.util.Map;

/**
 * 以 Map 为变量表的作用域，写入直接放入该 Map。
 */
public class MapContext implements Context {

	private final Map<String, Object> map;

	public MapContext(Map<String, Object> map) {
		this.map = map;
	}

	@Override
	public Object get(String name) {
		return map.get(name);
	}

	@Override
	public boolean set(String name, Object value) {
		map.put(name, value);
		// Never refuses, which makes a MapContext the catch-all last link in a chain.
		return true;
	}

	@Override
	public boolean contains(String name) {
		return map.containsKey(name);
	}
}
