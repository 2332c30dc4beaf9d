/*
 * Wraps an LRUMap and guards every operation with the cache's own monitor, so threads share one
 * bounded cache; eviction and recency come from the LRUMap.
 */
package kd.isc.iscb.util.data;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A thread-safe cache of at most capacity entries; the least recently used entry goes first.
 */
public class LocalCache<K, V> {

	private final LRUMap<K, V> map;

	public LocalCache(int capacity) {
		this.map = new LRUMap<>(capacity);
	}

	/**
	 * Even a read needs the lock, because the access-ordered map moves the entry to the tail on
	 * get.
	 */
	public synchronized V get(K key) {
		return map.get(key);
	}

	public synchronized void put(K key, V value) {
		// Putting a new key into a full cache evicts the least recently used entry within this
		// call.
		map.put(key, value);
	}

	public synchronized V remove(K key) {
		return map.remove(key);
	}

	public synchronized boolean isEmpty() {
		return map.isEmpty();
	}

	/**
	 * A copy, so callers may iterate while others change the cache.
	 */
	public synchronized Collection<V> values() {
		return new ArrayList<>(map.values());
	}

	public synchronized void clear() {
		map.clear();
	}
}
