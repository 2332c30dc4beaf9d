// Stand-in for the host platform's login-module local cache: an in-process map.
package kd.bos.login.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalCacheUtils {
	private static final Map<String, Object> CACHE = new ConcurrentHashMap<>();

	public static void remove(String key) {
		CACHE.remove(key);
	}
}
