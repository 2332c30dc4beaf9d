// Stand-in for the host's application cache: one in-process map per application id.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppCache implements IAppCache {

	private static final Map<String, AppCache> CACHES = new ConcurrentHashMap<>();

	private final Map<String, Object> values = new ConcurrentHashMap<>();

	public static IAppCache get(String appId) {
		return CACHES.computeIfAbsent(appId, k -> new AppCache());
	}

	public <T> T get(String key, Class<T> type) {
		return type.cast(values.get(key));
	}

	public void put(String key, Object value) {
		values.put(key, value);
	}

	public void remove(String key) {
		values.remove(key);
	}
}
