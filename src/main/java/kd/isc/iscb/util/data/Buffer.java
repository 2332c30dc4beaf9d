/*
 * Holds a sliding window of the most recent items in an ArrayDeque: add drops the oldest item once
 * capacity is reached, and iteration reads the deque directly from oldest to newest.
 */
package kd.isc.iscb.util.data;

import java.util.ArrayDeque;
import java.util.Iterator;

/**
 * Keeps the last capacity items added; iteration runs from the oldest to the newest. Not
 * synchronized.
 */
public class Buffer<T> implements Iterable<T> {

	private final int capacity;
	private final ArrayDeque<T> items;

	public Buffer(int capacity) {
		this.capacity = capacity;
		this.items = new ArrayDeque<>(capacity);
	}

	public void add(T item) {
		// With capacity 3 holding a, b and c, adding d first drops a, leaving b, c, d.
		if (items.size() >= capacity) {
			items.pollFirst();
		}
		items.addLast(item);
	}

	public void clear() {
		items.clear();
	}

	@Override
	public Iterator<T> iterator() {
		// The deque's own iterator is returned, so changing the buffer during iteration makes it
		// fail fast as ArrayDeque's iterators do.
		return items.iterator();
	}
}
