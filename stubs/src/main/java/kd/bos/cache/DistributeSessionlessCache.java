// Stand-in for the host platform's distributed cache: on one node, an in-process map keyed by type and key.
package kd.bos.cache;

public class DistributeSessionlessCache {
	private final TimedMap map = new TimedMap(0);
	private final java.util.Map<String, java.util.Set<String>> keysByType = new java.util.concurrent.ConcurrentHashMap<>();

	public void put(String key, Object value, int timeoutSeconds) {
		map.put(key, value, timeoutSeconds);
	}

	public void put(String type, String key, String value, int timeoutSeconds) {
		keysByType.computeIfAbsent(type, t -> java.util.concurrent.ConcurrentHashMap.newKeySet()).add(key);
		map.put(type + "\u0000" + key, value, timeoutSeconds);
	}

	public Object get(String type, String key) {
		return map.get(type + "\u0000" + key);
	}

	public void remove(String type, String key) {
		map.remove(type + "\u0000" + key);
	}

	public void removeType(String type) {
		java.util.Set<String> keys = keysByType.remove(type);
		if (keys != null) {
			for (String key : keys) {
				remove(type, key);
			}
		}
	}
}
