/*
 * Builds a Graph of resources keyed by entity name and primary key, sorts it, and writes the
 * sorted objects one per line. append and collectRefs fill the graph by walking base-data
 * references and loading each referenced row from the database. If the sort returns fewer nodes
 * than the graph holds, the export is treated as a reference cycle and reported through
 * getCrossRefs before anything is written. mains remembers which keys were requested, so only
 * those rows get $isref false.
 */
package kd.isc.iscb.platform.core.dts;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.BasedataProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.g.Graph;
import kd.isc.iscb.util.misc.Json;

/**
 * 把集成资源导出为 DTS 文本：每行一个对象的 JSON（带 $id、$entityname、$isref），被引用的资源排在引用它的资源之前。
 * 只跟随对集成平台自身资源（实体标识以 isc 开头）的引用。
 */
public class ExportDynamicObject {

	public static void export(OutputStream out, DynamicObject obj) throws IOException {
		export(out, new DynamicObject[] { obj }, true);
	}

	/**
	 * Without dependencies only the given objects are written; with them, every resource they
	 * reference is written first, marked $isref.
	 */
	public static void export(OutputStream out, DynamicObject[] objs, boolean withDependencies) throws IOException {
		Graph<DynamicObject> g = new Graph<DynamicObject>();
		Set<String> mains = new HashSet<String>();
		for (DynamicObject o : objs) {
			mains.add(key(o));
			if (withDependencies) {
				append(g, o);
			} else {
				g.addNode(o);
			}
		}
		List<DynamicObject> sorted = g.topSort();
		// Nodes the sort could not place are taken as a cycle. The check runs before the first
		// write, so a failed export leaves out untouched.
		if (sorted.size() != g.getNodeCount()) {
			throw new IscBizException(String.format(ResManager.loadKDString("单据之间存在循环引用关系，不能导出。涉及的单据有：%s",
					"ExportDynamicObject_0", "isc-iscb-platform-core", new Object[0]), getCrossRefs(g, sorted)));
		}
		for (DynamicObject o : sorted) {
			// Each line is the object's field map plus the three $ keys, written as UTF-8 JSON and
			// ended by '\n'. An object that was requested and is also referenced by another
			// requested object keeps $isref false, because mains is checked by key.
			Map<String, Object> map = DynamicObjectUtil.object2Map(o);
			map.put("$id", o.getPkValue());
			map.put("$entityname", o.getDataEntityType().getName());
			map.put("$isref", !mains.contains(key(o)));
			out.write(Json.toString(map).getBytes(StandardCharsets.UTF_8));
			out.write('\n');
		}
		out.flush();
	}

	/**
	 * Adds the object and, recursively, every resource it references, with an edge from each
	 * referenced resource to its user. A resource already in the graph is not added twice.
	 */
	public static void append(Graph<DynamicObject> g, DynamicObject o) {
		// The index is rebuilt from the graph on every call. Objects added by earlier calls, such
		// as other roots of the same export, are therefore recognised by key and are not loaded or
		// added again.
		Map<String, DynamicObject> nodes = new LinkedHashMap<String, DynamicObject>();
		for (DynamicObject n : g.getNodes()) {
			nodes.put(key(n), n);
		}
		append(g, nodes, o);
	}

	/**
	 * Returns the graph's own instance for o's key. Edges therefore always join the objects that
	 * are nodes, even when an equal row arrives as a different DynamicObject.
	 */
	private static DynamicObject append(Graph<DynamicObject> g, Map<String, DynamicObject> nodes, DynamicObject o) {
		String key = key(o);
		DynamicObject node = nodes.get(key);
		if (node != null) {
			return node;
		}
		nodes.put(key, o);
		g.addNode(o);
		List<DynamicObject> refs = new ArrayList<DynamicObject>();
		collectRefs(o, refs);
		for (DynamicObject ref : refs) {
			// A reference not yet in the graph is reloaded in full by its primary key and entity
			// name, then walked recursively. If that row no longer exists, it is skipped and gets
			// no edge.
			DynamicObject full = nodes.get(key(ref));
			if (full == null) {
				full = BusinessDataServiceHelper.loadSingle(ref.getPkValue(), ref.getDataEntityType().getName());
				if (full == null) {
					continue;
				}
				full = append(g, nodes, full);
			}
			// Skips the edge when a resource references itself, which would otherwise add a
			// self-edge.
			if (full != o) {
				g.addEdge(full, o);
			}
		}
		return o;
	}

	/**
	 * Collects only base-data properties whose value is an object with an entity name starting
	 * with "isc" and which is saved. Collection values (entry rows) are searched row by row, so
	 * references inside entries count as references of the owner.
	 */
	private static void collectRefs(DynamicObject o, List<DynamicObject> refs) {
		for (IDataEntityProperty p : o.getDataEntityType().getProperties()) {
			Object v = o.get(p.getName());
			if (v instanceof DynamicObject && p instanceof BasedataProp) {
				DynamicObject ref = (DynamicObject) v;
				if (ref.getDataEntityType().getName().startsWith("isc") && isSaved(ref)) {
					refs.add(ref);
				}
			} else if (v instanceof DynamicObjectCollection) {
				for (DynamicObject row : (DynamicObjectCollection) v) {
					collectRefs(row, refs);
				}
			}
		}
	}

	/**
	 * The entity title of each bill left out of the sorted list (those in a reference cycle) and
	 * their numbers.
	 */
	public static Map<String, List<String>> getCrossRefs(Graph<DynamicObject> g, List<DynamicObject> sorted) {
		// Keys of the sorted nodes. Any graph node whose key is missing here is one the sort left
		// out.
		Set<String> done = new HashSet<String>();
		for (DynamicObject o : sorted) {
			done.add(key(o));
		}
		Map<String, List<String>> bills = new LinkedHashMap<String, List<String>>();
		for (DynamicObject o : g.getNodes()) {
			if (!done.contains(key(o))) {
				String title = o.getDataEntityType().getDisplayName().toString();
				// Titles keep the graph's first-seen order. For example, two left-out bills of the
				// same entity give one title listing both numbers.
				bills.computeIfAbsent(title, k -> new ArrayList<String>()).add(D.s(o.get("number")));
			}
		}
		return bills;
	}

	/**
	 * A primary key whose D.s value is null or "0" counts as not yet saved, so an unsaved
	 * reference is never followed.
	 */
	private static boolean isSaved(DynamicObject o) {
		String pk = D.s(o.getPkValue());
		return pk != null && !"0".equals(pk);
	}

	/**
	 * For example, entity isc_demo with key 123 gives "isc_demo#123". This is the identity used
	 * for deduplication, for mains and by getCrossRefs.
	 */
	private static String key(DynamicObject o) {
		return o.getDataEntityType().getName() + '#' + o.getPkValue();
	}
}
