/*
 * Pairs a HashMap from key to node with a PriorityQueue of the same nodes ordered by value, so a
 * key's value can be found or replaced directly while the smallest value stays at the heap's head.
 * Every change updates both structures together: put removes any old node before adding the new
 * one, and pop drops the popped node's key from the map, so both always hold the same nodes and
 * size can read either.
 */
package kd.isc.iscb.util.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.PriorityQueue;

/**
 * A keyed priority queue: each key holds one value, and pop()/top() give the smallest value.
 * Putting a key again replaces its value. Not synchronized.
 */
public class HeapMap<K, V extends Comparable<? super V>> {

	/**
	 * Holds the node each key currently owns; a node is in the heap exactly when it is in this
	 * map.
	 */
	private final HashMap<K, Node<K, V>> map = new HashMap<>();
	private final PriorityQueue<Node<K, V>> heap = new PriorityQueue<>();

	public void put(K key, V value) {
		// Removing first keeps one node per key; a node's value is final, so a new value needs a
		// new node placed at its own heap position.
		remove(key);
		Node<K, V> n = new Node<>(key, value);
		map.put(key, n);
		heap.add(n);
	}

	public V get(K key) {
		Node<K, V> n = map.get(key);
		return n == null ? null : n.value;
	}

	public V remove(K key) {
		Node<K, V> n = map.remove(key);
		if (n == null) {
			return null;
		}
		// PriorityQueue.remove scans the heap and matches by equals, which Node does not override,
		// so only this exact node goes even when another key holds an equal value; the scan takes
		// linear time.
		heap.remove(n);
		return n.value;
	}

	/**
	 * The smallest value without removing it; null when empty.
	 */
	public V top() {
		Node<K, V> n = heap.peek();
		return n == null ? null : n.value;
	}

	/**
	 * Removes and returns the smallest value; null when empty.
	 */
	public V pop() {
		// With 5 under key a and 2 under key b, pop returns 2 and leaves only a.
		Node<K, V> n = heap.poll();
		if (n == null) {
			return null;
		}
		// Without this, get and size would still count the popped value.
		map.remove(n.key);
		return n.value;
	}

	public Collection<V> values() {
		// Values come in the map's hash order, not sorted, in a fresh list.
		ArrayList<V> list = new ArrayList<>(map.size());
		for (Node<K, V> n : map.values()) {
			list.add(n.value);
		}
		return list;
	}

	public int size() {
		return map.size();
	}

	public boolean isEmpty() {
		return map.isEmpty();
	}

	private static final class Node<K, V extends Comparable<? super V>> implements Comparable<Node<K, V>> {
		private final K key;
		private final V value;

		private Node(K key, V value) {
			this.key = key;
			this.value = value;
		}

		@Override
		public int compareTo(Node<K, V> o) {
			// Only the value decides order, so nodes with equal values have no defined order among
			// themselves, and a null value fails here when the heap compares it.
			return value.compareTo(o.value);
		}
	}
}
