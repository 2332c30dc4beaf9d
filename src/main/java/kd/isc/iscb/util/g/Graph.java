/*
 * Stores a directed graph as an insertion-ordered map from each node to its ordered set of
 * successors; addEdge adds any missing end. topSort runs Kahn's algorithm over this map, so nodes
 * that become ready together keep the order in which they were added.
 */
package kd.isc.iscb.util.g;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 有向图。边 from→to 表示 from 须排在 to 之前（如被引用的资源在引用它的资源之前）。
 * topSort 给出拓扑序；存在环时，环上及其后的节点不在结果中，结果个数少于 getNodeCount()。
 */
public class Graph<T> {

	private final Map<T, Set<T>> edges = new LinkedHashMap<T, Set<T>>();

	/**
	 * @return false 表示节点已在图中
	 */
	public boolean addNode(T node) {
		if (edges.containsKey(node)) {
			return false;
		}
		edges.put(node, new LinkedHashSet<T>());
		return true;
	}

	/**
	 * 两端不在图中时先加入。
	 */
	public void addEdge(T from, T to) {
		addNode(from);
		addNode(to);
		// Successors form a set, so a repeated edge is ignored and adds only one to the target's
		// in-degree.
		edges.get(from).add(to);
	}

	public Set<T> getNodes() {
		return Collections.unmodifiableSet(edges.keySet());
	}

	/**
	 * 须排在 node 之后的节点。
	 */
	public Set<T> getSuccessors(T node) {
		Set<T> next = edges.get(node);
		// Unknown nodes give an empty set, and known ones give a read-only view, so callers cannot
		// change the edges through it.
		return next == null ? Collections.<T> emptySet() : Collections.unmodifiableSet(next);
	}

	public int getNodeCount() {
		return edges.size();
	}

	/**
	 * 按加入次序稳定的拓扑序（Kahn 算法）。
	 */
	public List<T> topSort() {
		Map<T, Integer> inDegree = new HashMap<T, Integer>();
		for (T node : edges.keySet()) {
			// putIfAbsent keeps any count already raised by an earlier node's edge into this node.
			inDegree.putIfAbsent(node, 0);
			for (T to : edges.get(node)) {
				inDegree.merge(to, 1, Integer::sum);
			}
		}
		Deque<T> ready = new ArrayDeque<T>();
		for (T node : edges.keySet()) {
			if (inDegree.get(node) == 0) {
				ready.add(node);
			}
		}
		List<T> order = new ArrayList<T>(edges.size());
		while (!ready.isEmpty()) {
			T node = ready.poll();
			order.add(node);
			for (T to : edges.get(node)) {
				// A successor becomes ready once its last incoming edge is removed. For a→b, a→c
				// and b→c, a starts ready; removing a leaves b at 0 and c at 1; removing b brings
				// c to 0, so the order is a, b, c.
				if (inDegree.merge(to, -1, Integer::sum) == 0) {
					ready.add(to);
				}
			}
		}
		return order;
	}
}
