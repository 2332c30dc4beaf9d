// Stand-in for the host platform's local memory cache: an in-process map with the configured time-out and size.
package kd.bos.cache;

public class LocalMemoryCache {
	private final TimedMap map;
	private final int timeout;

	LocalMemoryCache(CacheConfigInfo info) {
		this.map = new TimedMap(info.maxItemSize);
		this.timeout = info.timeout;
	}

	public Object get(String key) {
		return map.get(key);
	}

	public void put(String key, Object value) {
		map.put(key, value, timeout);
	}

	public boolean contains(String key) {
		return map.get(key) != null;
	}

	public void remove(String key) {
		map.remove(key);
	}

	public void clear() {
		map.clear();
	}
}
