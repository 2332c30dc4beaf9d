/*
 * Keeps converted values in one LRU map shared by all rules on this node. Each key is the rule
 * config's primary key joined to the source value, and the second form adds both link ids. Reads
 * and writes both lock the map, so callers on different threads never touch it at once.
 */
package kd.isc.iscb.platform.core.vc;

import kd.isc.iscb.util.data.LRUMap;

/**
 * Conversion results kept in this node's memory, per rule and source value (and per pair of links
 * for the second form).
 */
class ValueConversionCacheManage {

	/**
	 * Sized at 64 * 1024 = 65,536 entries and shared by every rule.
	 */
	private static final LRUMap<String, Object> CACHE = new LRUMap<String, Object>(64 * 1024);

	static Object get(ValueConversionRule rule, String src) {
		return read(key(rule, src));
	}

	static void save(ValueConversionRule rule, String src, Object value) {
		write(key(rule, src), value);
	}

	static Object get2(ValueConversionRule rule, String src, long srcLink, long tarLink) {
		// E.g. rule key 1001, source "A" and links 7 and 8 give "1001|A|7|8", while the plain get
		// looks up "1001|A".
		return read(key(rule, src) + '|' + srcLink + '|' + tarLink);
	}

	static void save2(ValueConversionRule rule, String src, Object value, long srcLink, long tarLink) {
		write(key(rule, src) + '|' + srcLink + '|' + tarLink, value);
	}

	private static String key(ValueConversionRule rule, String src) {
		return rule.getRuleConfig().getPkValue() + "|" + src;
	}

	private static Object read(String key) {
		synchronized (CACHE) {
			return CACHE.get(key);
		}
	}

	private static void write(String key, Object value) {
		synchronized (CACHE) {
			CACHE.put(key, value);
		}
	}
}
