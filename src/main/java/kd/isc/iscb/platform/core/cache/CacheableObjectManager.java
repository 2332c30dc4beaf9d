/*
 * Keeps one process-local cache of wrapper objects built from platform data entities, keyed by
 * wrapper class and tenant account. Each wrapper class registers a CacheableObjectFactory that
 * names its entity type and builds the wrapper from a loaded DynamicObject. Each lookup checks the
 * cache first. On a miss it queries ids through BusinessDataServiceHelper, loads the record and
 * asks the factory to create the wrapper. Single-object misses that find no record are cached as
 * the NULL sentinel, so repeated lookups skip the database until clearCache or expiry.
 */
package kd.isc.iscb.platform.core.cache;

import java.util.ArrayList;
import java.util.List;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.data.ReadLockFreeMap;
import kd.isc.iscb.util.misc.mem.ObjectSizeIgnored;

public class CacheableObjectManager {

	public static <T extends ObjectSizeIgnored> T get(Class<T> target, Long id) {
		return get(target, "id", id);
	}

	public static <T extends ObjectSizeIgnored> void remove(Class<T> target, Long id) {
		String key = generateCacheKey(id, target);
		cache.remove(key);
	}

	public static <T extends ObjectSizeIgnored> void removeByFilter(Class<T> target, QFilter filter) {
		String key = generateCacheKey(filter, target);
		cache.remove(key);
	}

	public static <T extends ObjectSizeIgnored> T getByNumber(Class<T> target, String number) {
		return get(target, "number", number);
	}

	public static <T extends ObjectSizeIgnored> T getByFilter(Class<T> target, QFilter filter) {
		String key = generateCacheKey(filter, target);
		// A cached NULL sentinel is non-null here, so a remembered miss skips the query and is
		// mapped back to null on return.
		T obj = (T) cache.get(key);
		if (obj == null) {
			CacheableObjectFactory<T> factory = getFactory(target);
			// find throws IllegalArgumentException when the filter matches more than one record,
			// so callers need a filter that selects at most one.
			Object id = find(factory.entityType(), filter);
			obj = id == null ? null : regetFromCacheOrCreate(target, id, factory);
			putInCache(obj, filter, target);
		}
		return (obj == NULL ? null : obj);
	}

	public static <T extends ObjectSizeIgnored> List<T> getAllByFilter(Class<T> target, QFilter filter) {
		// The "L:" prefix keeps list results apart from the single-object entries that getByFilter
		// and findOne store under the bare filter key; no match caches an empty list rather than
		// the sentinel.
		String key = "L:" + generateCacheKey(filter, target);
		List<T> obj = (List<T>) cache.get(key);
		if (obj == null) {
			CacheableObjectFactory<T> factory = getFactory(target);
			DynamicObject[] list = BusinessDataServiceHelper.load(factory.entityType(), "id", new QFilter[] { filter });
			obj = new ArrayList<T>(list.length);
			for (DynamicObject o : list) {
				obj.add(regetFromCacheOrCreate(target, o.get("id"), factory));
			}
			cache.put(key, obj);
		}
		return obj;
	}

	public static <T extends ObjectSizeIgnored> T getOneByFilter(Class<T> target, QFilter filter) {
		// The "ONE:" prefix keeps this entry separate from findOne's, although both take the first
		// of several matches.
		String key = "ONE:" + generateCacheKey(filter, target);
		T obj = (T) cache.get(key);
		if (obj == null) {
			CacheableObjectFactory<T> factory = getFactory(target);
			DynamicObject[] list = BusinessDataServiceHelper.load(factory.entityType(), "id", new QFilter[] { filter });
			if (list.length > 0) {
				obj = regetFromCacheOrCreate(target, list[0].get("id"), factory);
			}
			putInCache(key, obj);

		}
		return (obj == NULL ? null : obj);
	}

	public static <T extends ObjectSizeIgnored> T findOne(Class<T> target, QFilter filter) {
		// Shares its key with getByFilter, so whichever runs first fills the entry the other
		// reads; here several matches do not throw and the first loaded row wins.
		String key = generateCacheKey(filter, target);
		T obj = (T) cache.get(key);
		if (obj == null) {
			CacheableObjectFactory<T> factory = getFactory(target);
			DynamicObject[] list = BusinessDataServiceHelper.load(factory.entityType(), "id", new QFilter[] { filter });
			if (list.length > 0) {
				obj = regetFromCacheOrCreate(target, list[0].get("id"), factory);
			}
			putInCache(obj, filter, target);
		}
		return (obj == NULL ? null : obj);
	}

	public static <T extends ObjectSizeIgnored> boolean cacheContains(Class<T> target, Long id) {
		String key = generateCacheKey(id, target);
		return cache.contains(key);
	}

	private static <T extends ObjectSizeIgnored> T get(Class<T> target, String field, Object value) {
		// Id lookups key on the bare id and other fields on "field=value", e.g. id 42 gives
		// "42:<hash>@<account>" but number C01 gives "number=C01:<hash>@<account>", so they never
		// collide.
		Object keyValue = "id".equals(field) ? value : field + "=" + value;
		String key = generateCacheKey(keyValue, target);
		T obj = (T) cache.get(key);
		if (obj == null) {
			obj = createObject(target, field, value);
			putInCache(obj, keyValue, target);
		}
		return (obj == NULL ? null : obj);
	}

	private static <T extends ObjectSizeIgnored> T createObject(Class<T> target, String field, Object value) {
		CacheableObjectFactory<T> factory = getFactory(target);
		if ("id".equals(field)) {
			return createById(factory, value);
		} else {
			Object id = find(factory.entityType(), field, value);
			return id == null ? null : regetFromCacheOrCreate(target, id, factory);
		}
	}

	private static <T extends ObjectSizeIgnored> T createById(CacheableObjectFactory<T> factory, Object id) {
		DynamicObject cfg;
		String selector = factory.getDynamicObjectSelector();
		if (selector == null) {
			// A null selector loads the full record; otherwise only the selected properties are
			// loaded before the factory builds the wrapper.
			cfg = BusinessDataServiceHelper.loadSingle(id, factory.entityType());
		} else {
			cfg = BusinessDataServiceHelper.loadSingle(id, factory.entityType(), selector);
		}
		return factory.create(cfg);
	}

	/**
	 * Reuses a wrapper already cached under the id key, so records reached by number or filter
	 * share that instance; a newly created wrapper is not written back under the id key.
	 */
	private static <T extends ObjectSizeIgnored> T regetFromCacheOrCreate(Class<T> target, Object id, CacheableObjectFactory<T> factory) {
		T obj;
		String key = generateCacheKey(id, target);
		obj = (T) cache.get(key);
		if (obj != null) {
			return obj;
		}
		return createById(factory, id);
	}

	private static <T extends ObjectSizeIgnored> CacheableObjectFactory<T> getFactory(Class<T> target) {
		CacheableObjectFactory<T> factory = factories.get(target);
		if (factory == null) {
			throw new IllegalArgumentException(String.format(ResManager.loadKDString("目标对象（%s）的工厂对象未注册。", "CacheableObjectManager_6", "isc-iscb-platform-core"), target.getName()));
		}
		return factory;
	}

	private static Object find(String entity, String field, Object value) {
		QFilter filter = new QFilter(field, "=", value);
		return find(entity, filter);
	}

	private static Object find(String entity, QFilter filter) {
		DynamicObject[] list = BusinessDataServiceHelper.load(entity, "id", new QFilter[] { filter });
		// Only ids are queried: zero matches give null, one gives its id, more than one is an
		// error.
		switch (list.length) {
			case 0:
				return null;
			case 1:
				return list[0].get("id");
			default:
				throw new IllegalArgumentException(
						String.format(ResManager.loadKDString("通过条件（%1$s）获取到多个类型为（%2$s）的动态对象。", "CacheableObjectManager_7", "isc-iscb-platform-core"),
								filter, entity));
		}
	}

	private static void putInCache(Object obj, Object value, Class<?> target) {
		String key = generateCacheKey(value, target);
		putInCache(key, obj);
	}

	private static void putInCache(String key, Object obj) {
		// Storing the sentinel lets cache.get tell a remembered miss (sentinel) from an absent
		// entry (null).
		if (obj != null) {
			cache.put(key, obj);
		} else {
			cache.put(key, NULL);
		}
	}

	private static String generateCacheKey(Object value, Class<?> target) {
		// The class's identity hash separates wrapper types that have equal values, and the
		// RequestContext account id separates tenants.
		return value + ":" + System.identityHashCode(target) + "@" + RequestContext.get().getAccountId();
	}

	public static void clearCache() {
		// Drops entries of every wrapper type and account, not only the current one.
		cache.clear();
	}

	public static <T extends ObjectSizeIgnored> void registerFactory(CacheableObjectFactory<T> factory) {
		final Class<T> target = factory.target();
		// Registration is accepted only when putIfAbsent returns this same factory instance; any
		// other result raises IllegalArgumentException naming the class.
		if (factories.putIfAbsent(target, factory) != factory) {
			throw new IllegalArgumentException(String.format(ResManager.loadKDString("目标对象（%s）的工厂对象已注册。", "CacheableObjectManager_8", "isc-iscb-platform-core"), target.getName()));
		}
	}

	private static void innerClear() {
		factories.clear();
	}

	private static final ReadLockFreeMap<Class, CacheableObjectFactory> factories = new ReadLockFreeMap<Class, CacheableObjectFactory>();

	private static final LocalMemoryCache cache;

	static{
		CacheConfigInfo info = new CacheConfigInfo();
		info.setTimeout(360000);
		info.setMaxMemSize(8192);
		CacheFactory commonCacheFactory = CacheFactory.getCommonCacheFactory();
		cache = commonCacheFactory.$getOrCreateLocalMemoryCache("ISCC", "bd", info);
	}

	private static final Object NULL = new ObjectSizeIgnored(){};
}
