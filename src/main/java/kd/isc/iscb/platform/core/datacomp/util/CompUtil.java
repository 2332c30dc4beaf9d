/*
 * Builds filter-item maps that select target rows by candidate key, passes comparison results to
 * DataCompTask.saveErrorLog, and reads a row's ignore marker. Every filter item uses the same six
 * keys: filter_left_bracket, filter_column, filter_compare, filter_value, filter_right_bracket and
 * filter_link. The two batchFilter overloads cover a whole buffer of source/target pairs, while
 * assignTarCandidateKey covers a single source row.
 */
package kd.isc.iscb.platform.core.datacomp.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.datacomp.DataCompInput;
import kd.isc.iscb.platform.core.datacomp.DataCompTask;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Pair;

public class CompUtil {

	/**
	 * A DataRow is replaced by its toMap() result. Any other map, including null, is returned as
	 * given.
	 */
	public static Map<String, Object> dataRow2Map(Map<String, Object> data) {
		if (data instanceof DataRow) {
			data = ((DataRow) data).toMap();
		}
		return data;
	}

	/**
	 * Every value comes from the pair's B side. Target values 1 and 2 under the key give a single
	 * "in" item whose value is the text ['1','2'].
	 */
	public static List<Map<String, Object>> batchFilter(List<Pair<Map<String, Object>, Map<String, Object>>> buffer, String tarCandidateKey) {
		StringBuilder sb = new StringBuilder(buffer.size());
		sb.append('[');
		for (Pair<Map<String, Object>, Map<String, Object>> pair : buffer) {
			Map<String, Object> map = pair.getB();
			sb.append('\'');
			sb.append(map.get(tarCandidateKey));
			sb.append('\'');
			sb.append(',');
		}
		// Removes the comma after the last value so the closing bracket follows it directly.
		sb.delete(sb.length() - 1, sb.length());
		sb.append(']');

		Map<String, Object> item = new HashMap<String, Object>();
		item.put("filter_left_bracket", "");
		item.put("filter_column", tarCandidateKey);
		item.put("filter_compare", "in");
		item.put("filter_value", sb.toString());
		item.put("filter_right_bracket", "");
		item.put("filter_link", "");
		return Collections.singletonList(item);
	}

	/**
	 * Each pair produces one bracketed group of equality items, one item per key. With keys [a,b]
	 * and two pairs this gives (a=v1 AND b=v1) OR (a=v2 AND b=v2). With a single key, that one
	 * item gets both brackets and the OR link.
	 */
	public static List<Map<String, Object>> batchFilter(List<Pair<Map<String, Object>, Map<String, Object>>> buffer, List<String> tarCandidateKey) {
		List<Map<String, Object>> filters = new ArrayList<Map<String, Object>>(buffer.size());
		for (Pair<Map<String, Object>, Map<String, Object>> pair : buffer) {
			Map<String, Object> map = pair.getB();
			for (int i = 0; i < tarCandidateKey.size(); i++) {
				String key = tarCandidateKey.get(i);
				boolean first = i == 0;
				boolean last = i == tarCandidateKey.size() - 1;
				Map<String, Object> item = new HashMap<String, Object>();
				item.put("filter_left_bracket", first ? "(" : "");
				item.put("filter_column", key);
				item.put("filter_compare", "=");
				item.put("filter_value", map.get(key));
				item.put("filter_right_bracket", last ? ")" : "");
				item.put("filter_link", last ? "OR" : "AND");
				filters.add(item);
			}
		}
		return filters;
	}

	@SuppressWarnings("unchecked")
	public static void saveCompLogs(DataCompInput input, Object object, Map<Object, Map<String, Object>> expMap, ResultType type, Throwable e) {
		if (object instanceof Map) {
			Map<Object, Map<String, Object>> map = (Map<Object, Map<String, Object>>) object;
			for (Map.Entry<Object, Map<String, Object>> mapEntry : map.entrySet()) {
				Object key = mapEntry.getKey();
				Map<String, Object> srcMap = mapEntry.getValue();
				saveCompLog(input, srcMap, null, expMap.get(key), type, e);
			}
		} else if (object instanceof List<?>) {
			List<Pair<Map<String, Object>, Map<String, Object>>> list = (List<Pair<Map<String, Object>, Map<String, Object>>>) object;
			for (Pair<Map<String, Object>, Map<String, Object>> mapMapPair : list) {
				Map<String, Object> srcMap = mapMapPair.getA();
				Map<String, Object> tarMap = mapMapPair.getB();
				saveCompLog(input, srcMap, null, tarMap, type, e);
			}
		}
	}

	public static void saveCompLog(DataCompInput input, Map<String, Object> src, Map<String, Object> tar, Map<String, Object> expTar, ResultType type, Throwable e) {
		// Removes the $pk and $id entries from the caller's own maps before logging, so those maps
		// stay changed after the call.
		if (src != null) {
			src.remove("$pk");
			src.remove("$id");
		}
		if (tar != null) {
			tar.remove("$id");
			tar.remove("$pk");
		}
		DataCompTask.saveErrorLog(input.getParam(), e, src, tar, expTar, type);
	}

	/**
	 * Each key gives an equality item whose value is read from src. Every item except the last is
	 * linked with " AND ", and the last has no filter_link entry. Keys [a,b] give a = src.a AND b
	 * = src.b.
	 */
	public static List<Map<String, Object>> assignTarCandidateKey(Map<String, Object> src, List<String> tarCandidateKey) {
		List<Map<String, Object>> filter = new ArrayList<Map<String, Object>>(tarCandidateKey.size());
		int position = 1;
		for (String key : tarCandidateKey) {
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("filter_left_bracket", "");
			item.put("filter_column", key);
			item.put("filter_compare", "=");
			item.put("filter_value", src.get(key));
			item.put("filter_right_bracket", "");
			if (position++ < tarCandidateKey.size())
				item.put("filter_link", " AND ");
			filter.add(item);
		}
		return filter;
	}

	private static final String IGNORE_TAG = "#_IGNORE_TAG";

	/**
	 * The result depends only on the entry stored under IGNORE_TAG, passed through D.x.
	 */
	public static boolean isIgnored(Map<String, Object> data) {
		return D.x(data.get(IGNORE_TAG));
	}

}
