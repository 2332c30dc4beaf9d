// Stand-in for the host platform's cache factory: every cache is in this process.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {
	private static final CacheFactory COMMON = new CacheFactory();
	private final Map<String, LocalMemoryCache> locals = new ConcurrentHashMap<>();
	private final Map<String, DistributeSessionlessCache> distributed = new ConcurrentHashMap<>();
	private final TempFileCache tempFileCache = new TempFileCache();

	public static CacheFactory getCommonCacheFactory() {
		return COMMON;
	}

	public LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String type, CacheConfigInfo info) {
		return locals.computeIfAbsent(region + "/" + type, k -> new LocalMemoryCache(info));
	}

	public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
		return distributed.computeIfAbsent(region, k -> new DistributeSessionlessCache());
	}

	public TempFileCache getTempFileCache() {
		return tempFileCache;
	}
}
