/*
 * Keeps entries in insertion order and rotates them: first takes the head entry out and reinserts
 * it, so it moves to the tail and the next call returns the following entry. put and remove are
 * plain LinkedHashMap calls, so a new key joins the rotation at the tail.
 */
package kd.isc.iscb.util.data;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An insertion-ordered map whose first() hands out the head entry and moves it to the tail, so
 * that repeated calls visit the entries in turn. Not synchronized.
 */
public class RollMap<K, V> {

	private final LinkedHashMap<K, V> map;

	public RollMap(int initialCapacity) {
		this.map = new LinkedHashMap<>(initialCapacity);
	}

	public void put(K key, V value) {
		// Putting an existing key only changes its value and keeps its place in the rotation.
		map.put(key, value);
	}

	public V remove(K key) {
		return map.remove(key);
	}

	public boolean isEmpty() {
		return map.isEmpty();
	}

	/**
	 * The head entry (null when empty), which then becomes the last one.
	 */
	public Map.Entry<K, V> first() {
		Iterator<Map.Entry<K, V>> it = map.entrySet().iterator();
		if (!it.hasNext()) {
			return null;
		}
		Map.Entry<K, V> e = it.next();
		K key = e.getKey();
		V value = e.getValue();
		// Removing through the iterator and putting back is what moves the entry; a plain put of
		// an existing key would leave the order unchanged.
		it.remove();
		// With entries A, B, C this call returns A and leaves the order B, C, A; with a single
		// entry it returns that entry every time.
		map.put(key, value);
		// A detached immutable pair is returned, since the removed entry object no longer belongs
		// to the map.
		return new AbstractMap.SimpleImmutableEntry<>(key, value);
	}
}
