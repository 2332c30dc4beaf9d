/*
 * Implements copy-on-write over a volatile HashMap: readers take the current reference and read it
 * unlocked, while writers, serialized by the map's monitor, change a private copy and then swap
 * the reference in. AbstractMap builds keySet, values and its other views on the entrySet defined
 * here, so they read snapshots as well.
 */
package kd.isc.iscb.util.data;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A map for many reads and few writes: reads use the current snapshot without a lock; each write
 * copies the snapshot under a lock and publishes the copy. Iterators walk the snapshot taken when
 * they were made; their remove() removes the key from the map.
 */
public class ReadLockFreeMap<K, V> extends AbstractMap<K, V> {

	/**
	 * Volatile makes each newly published copy and its contents visible to reading threads; a
	 * published HashMap is never changed again, which is what lets reads skip the lock.
	 */
	private volatile HashMap<K, V> snapshot = new HashMap<>();

	@Override
	public V get(Object key) {
		return snapshot.get(key);
	}

	@Override
	public boolean containsKey(Object key) {
		return snapshot.containsKey(key);
	}

	@Override
	public int size() {
		return snapshot.size();
	}

	@Override
	public synchronized V put(K key, V value) {
		// Every write copies the whole map, so its cost grows with the map's size.
		HashMap<K, V> copy = new HashMap<>(snapshot);
		V old = copy.put(key, value);
		snapshot = copy;
		return old;
	}

	@Override
	public synchronized V putIfAbsent(K key, V value) {
		V old = snapshot.get(key);
		if (old == null) {
			put(key, value);
			// Returns the value just stored when the key was absent and the existing value
			// otherwise; a key mapped to null counts as absent and is overwritten.
			return value;
		}
		return old;
	}

	@Override
	public synchronized void putAll(Map<? extends K, ? extends V> m) {
		HashMap<K, V> copy = new HashMap<>(snapshot);
		copy.putAll(m);
		snapshot = copy;
	}

	@Override
	public synchronized V remove(Object key) {
		// An absent key returns without copying.
		if (!snapshot.containsKey(key)) {
			return null;
		}
		HashMap<K, V> copy = new HashMap<>(snapshot);
		V old = copy.remove(key);
		snapshot = copy;
		return old;
	}

	@Override
	public synchronized void clear() {
		// A fresh empty map is published instead of clearing the current one, because readers may
		// still be using it.
		snapshot = new HashMap<>();
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		return new AbstractSet<Map.Entry<K, V>>() {

			@Override
			public Iterator<Map.Entry<K, V>> iterator() {
				// The iterator captures the snapshot present now, so it never throws
				// ConcurrentModificationException and does not see later writes.
				final Iterator<Map.Entry<K, V>> it = snapshot.entrySet().iterator();
				return new Iterator<Map.Entry<K, V>>() {
					private Map.Entry<K, V> last;

					@Override
					public boolean hasNext() {
						return it.hasNext();
					}

					@Override
					public Map.Entry<K, V> next() {
						Map.Entry<K, V> e = it.next();
						last = e;
						// Entries are handed out as immutable copies, so setValue fails instead of
						// changing a published snapshot.
						return new SimpleImmutableEntry<>(e.getKey(), e.getValue());
					}

					@Override
					public void remove() {
						if (last == null) {
							throw new IllegalStateException();
						}
						// Removal goes through the map's locked remove, which publishes a new copy
						// while this iterator keeps walking its old snapshot undisturbed.
						ReadLockFreeMap.this.remove(last.getKey());
						// Clearing last makes a second remove without a new next throw
						// IllegalStateException.
						last = null;
					}
				};
			}

			@Override
			public int size() {
				// Size reads the current snapshot, which can differ from the one an earlier
				// iterator walks.
				return snapshot.size();
			}
		};
	}
}
