/*
 * Turns nested maps into single-level maps keyed by dot-joined paths, ready for writing to
 * spreadsheet rows. flattenTheMap expands nested maps only. flattenTheList expands lists of maps
 * into several rows, filling the rows list in order through getElement.
 */
package kd.isc.iscb.platform.core.dc.f.t.excel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.misc.StringUtil;

public class DataFlattenerUtil {

	/**
	 * The result keeps insertion order. For example, {a:{b:1},c:2} becomes {a.b:1, a:{b:1}, c:2},
	 * because each sub-map's leaves are added before the sub-map itself.
	 */
	public static Map<String, Object> flattenTheMap(Map<String, Object> originalMap) {
		Map<String, Object> flattenedMap = new LinkedHashMap<>();
		flattenMap(originalMap, "", flattenedMap);
		return flattenedMap;
	}

	private static void flattenMap(Map<String, Object> map, String parentKey, Map<String, Object> flattenedMap) {
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			String key = entry.getKey();
			// 创建包含父键的新键
			String fullKey = StringUtil.isEmpty(parentKey) ? key : parentKey + "." + key;
			Object value = entry.getValue();
			if (value instanceof Map) {
				// 如果值是一个 Map,递归地拉平子 Map
				flattenMap((Map<String, Object>) value, fullKey, flattenedMap);
				flattenedMap.put(fullKey, value); // 保存子 Map 本身到其完整键下
			} else {
				// 如果值不是一个 Map,则直接将新键值对放入拉平的 Map 中
				flattenedMap.put(fullKey, value);
			}
		}
	}

	/**
	 * Scalar values of one map share a row, and each list element starts at the next free row. A
	 * map value outside a list is stored as it is, not expanded. For example, {no:1,
	 * e:[{x:1},{x:2}]} gives [{no:1, e.x:1}, {e.x:2}].
	 */
	public static List<Map<String, Object>> flattenTheList(Map<String, Object> billMap) {
		List<Map<String, Object>> flattenedList = new ArrayList<Map<String, Object>>();
		
		flattenMapElement(billMap, "", 0, flattenedList);
		
		return flattenedList;
	}
	
	// 返回占用了list中的多少行
	private static int flattenMapElement(Map<String, Object> billMap, String parentKey, int currentRow,
			List<Map<String, Object>> flattenedList) {
		// usedRows adds up the rows taken by every list element at this level, so two lists in the
		// same map are stacked one after the other rather than side by side.
		int usedRows = 0;
		boolean hasSubList = false;
		for (Map.Entry<String, Object> entry : billMap.entrySet()) {
			String key = entry.getKey();
			// 创建包含父键的新键
			String fullKey = StringUtil.isEmpty(parentKey) ? key : parentKey + "." + key;
			Object value = entry.getValue();
			if (value instanceof List) {
				List<Map<String, Object>> entryList = (List<Map<String, Object>>) value;
				for (Map<String, Object> entryMap : entryList) {
					int rows = flattenMapElement(entryMap, fullKey, currentRow + usedRows, flattenedList);
					usedRows += rows;
				}
				
				hasSubList |= !entryList.isEmpty();
			} else {
				Map<String, Object> rowMap = getElement(flattenedList, currentRow);
				rowMap.put(fullKey, value);
			}
		}
		// A map with no non-empty list takes exactly one row. Otherwise it takes the rows its list
		// elements used, and its own scalars share the first of those rows.
		return hasSubList ? usedRows : 1;
	}
	
	/**
	 * Appends a fresh row when i is at or past the end of the list; otherwise returns the existing
	 * row i.
	 */
	private static Map<String, Object> getElement(List<Map<String, Object>> list, int i) {
		if (i >= list.size()) {
			Map<String, Object> rowMap = new LinkedHashMap<String, Object>();
			list.add(rowMap);
			return rowMap;
		}
		return list.get(i);
	}
	
}
