/*
 * Turns LinkedHashMap into a bounded least-recently-used map: access order moves each read or
 * written entry to the tail, and after every insertion the head entry is dropped once size exceeds
 * capacity.
 */
package kd.isc.iscb.util.data;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map of at most capacity entries that drops the least recently used one. Not synchronized.
 */
public class LRUMap<K, V> extends LinkedHashMap<K, V> {

	private static final long serialVersionUID = 1L;

	private final int capacity;

	public LRUMap(int capacity) {
		// The third argument true selects access order, so get also counts as a use and reorders
		// the map.
		super(16, 0.75f, true);
		this.capacity = capacity;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		// With capacity 2 holding a then b, get(a) makes b the eldest, so putting c evicts b; a
		// capacity of 0 keeps nothing.
		return size() > capacity;
	}
}
