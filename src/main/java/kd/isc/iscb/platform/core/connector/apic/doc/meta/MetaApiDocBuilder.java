/*
 * Turns dotted field paths into nested maps that serve as requires trees for the JSON samples.
 * existInputsOrOutputs builds the tree straight from configured rows. getEntityChild and getNode
 * rebuild it from a map of node path to leaf names, with getNode recursing through the children
 * that getEntityChild finds.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.meta;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 集成对象API文档：由接口的输入/输出字段构造字段树。
 */
public class MetaApiDocBuilder {

	/**
	 * 把接口配置的输入或输出字段（如“a”“e.x”）按层次放入requires，叶子的值为1。返回是否配置了字段。
	 */
	@SuppressWarnings("unchecked")
	public static boolean existInputsOrOutputs(DynamicObjectCollection col, Map<String, Object> requires, String typeField,
			String fieldField) {
		// For example, rows "a", "e.x" and "e.y" give {a:1, e:{x:1, y:1}}. Rows with a null field
		// are skipped.
		for (DynamicObject row : col) {
			String field = row.getString(fieldField);
			if (field == null) {
				continue;
			}
			Map<String, Object> node = requires;
			String[] parts = field.split("\\.");
			for (int i = 0; i < parts.length - 1; i++) {
				Object child = node.get(parts[i]);
				// Order matters. A leaf already set to 1 is replaced by a map when a longer path
				// passes through it, so "e" followed by "e.x" gives {e:{x:1}}. The reverse order
				// ends with e:1, because the final put overwrites the map.
				if (!(child instanceof Map)) {
					child = new LinkedHashMap<String, Object>();
					node.put(parts[i], child);
				}
				node = (Map<String, Object>) child;
			}
			node.put(parts[parts.length - 1], 1);
		}
		// Returns true whenever col has rows, even if every field value was null and requires
		// stayed empty.
		return !col.isEmpty();
	}

	/**
	 * key的直接下级节点及其叶子；key为null时为第一层节点（节点全名的第一段）。
	 */
	public static Map<String, LinkedHashSet<String>> getEntityChild(String key, Map<String, LinkedHashSet<String>> nodeMap) {
		Map<String, LinkedHashSet<String>> children = new LinkedHashMap<String, LinkedHashSet<String>>();
		for (String node : nodeMap.keySet()) {
			String child;
			if (key == null) {
				// For example, with keys "e", "e.s" and "e.s.t", a null key yields only "e". Key
				// "e" yields "e.s" from both of its longer keys, and containsKey keeps a single
				// entry.
				int dot = node.indexOf('.');
				child = dot < 0 ? node : node.substring(0, dot);
			} else if (node.startsWith(key + ".")) {
				int dot = node.indexOf('.', key.length() + 1);
				child = dot < 0 ? node : node.substring(0, dot);
			} else {
				continue;
			}
			if (!children.containsKey(child)) {
				LinkedHashSet<String> leaves = nodeMap.get(child);
				// A child path that is not itself a key of nodeMap gets an empty leaf set. The
				// sets stored are the ones in nodeMap, not copies.
				children.put(child, leaves == null ? new LinkedHashSet<String>() : leaves);
			}
		}
		return children;
	}

	/**
	 * 节点key的结构：叶子为1，下级节点按其最后一段命名，递归展开。
	 */
	public static LinkedHashMap<String, Object> getNode(String key, Map<String, LinkedHashSet<String>> entityChild,
			Map<String, LinkedHashSet<String>> nodeMap) {
		LinkedHashMap<String, Object> node = new LinkedHashMap<String, Object>();
		// Leaves are put first with value 1, then each child under its last path segment. A child
		// whose last segment equals a leaf name replaces that leaf. Recursion ends at paths with
		// no longer key under them.
		LinkedHashSet<String> leaves = nodeMap.get(key);
		if (leaves != null) {
			for (String leaf : leaves) {
				node.put(leaf, 1);
			}
		}
		for (String child : entityChild.keySet()) {
			String name = child.substring(child.lastIndexOf('.') + 1);
			node.put(name, getNode(child, getEntityChild(child, nodeMap), nodeMap));
		}
		return node;
	}
}
