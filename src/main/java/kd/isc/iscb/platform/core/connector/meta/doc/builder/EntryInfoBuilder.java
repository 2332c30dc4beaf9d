/*
 * Turns one entry collection of an integration object into a list of maps, one per row, keyed by
 * property name. Subclasses only fix which entry key is read, so all entry kinds share this
 * conversion.
 */
package kd.isc.iscb.platform.core.connector.meta.doc.builder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 集成对象文档中一类分录的内容：分录的每行转为一个Map（字段名到值）。
 */
public abstract class EntryInfoBuilder {

	private final String entry;

	protected EntryInfoBuilder(String entry) {
		this.entry = entry;
	}

	/**
	 * 集成对象没有这类分录时为空列表。
	 */
	public List<Map<String, Object>> build(DynamicObject meta) {
		// The check is made on the entity type, so an object whose metadata lacks this entry
		// yields an immutable empty list.
		if (!meta.getDataEntityType().getProperties().containsKey(entry)) {
			return Collections.emptyList();
		}
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (DynamicObject row : meta.getDynamicObjectCollection(entry)) {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			// Every property of the row type is copied in declaration order, and nested values go
			// into the map as they are.
			for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
				map.put(p.getName(), row.get(p.getName()));
			}
			rows.add(map);
		}
		return rows;
	}
}
