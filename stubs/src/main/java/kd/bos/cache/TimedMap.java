// Stand-in helper for the host platform's caches: a concurrent map whose entries expire after their time-out
// (seconds; 0 = never) and that holds at most maxSize entries (0 = no limit; the oldest go first).
package kd.bos.cache;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class TimedMap {
	private static final class Item {
		final Object value;
		final long expires;

		Item(Object value, int timeoutSeconds) {
			this.value = value;
			this.expires = timeoutSeconds > 0 ? System.currentTimeMillis() + timeoutSeconds * 1000L : Long.MAX_VALUE;
		}
	}

	private final Map<String, Item> items = new ConcurrentHashMap<>();
	private final int maxSize;

	TimedMap(int maxSize) {
		this.maxSize = maxSize;
	}

	Object get(String key) {
		Item item = items.get(key);
		if (item == null) {
			return null;
		}
		if (item.expires < System.currentTimeMillis()) {
			items.remove(key, item);
			return null;
		}
		return item.value;
	}

	void put(String key, Object value, int timeoutSeconds) {
		if (maxSize > 0 && items.size() >= maxSize && !items.containsKey(key)) {
			Iterator<Map.Entry<String, Item>> it = items.entrySet().stream()
					.sorted((a, b) -> Long.compare(a.getValue().expires, b.getValue().expires)).iterator();
			if (it.hasNext()) {
				items.remove(it.next().getKey());
			}
		}
		items.put(key, new Item(value, timeoutSeconds));
	}

	void remove(String key) {
		items.remove(key);
	}

	void clear() {
		items.clear();
	}
}
