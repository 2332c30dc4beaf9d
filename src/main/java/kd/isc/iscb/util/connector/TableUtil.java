/*
 * Builds and runs parameterized INSERT, UPDATE, SELECT and DELETE statements from row maps and
 * table metadata, matching map keys to columns by name or by real name. doAction ties them
 * together: it finds the main row's key through queryPrimaryKey, then inserts, updates or deletes
 * that row. On insert or update it rewrites each entry table by deleting the rows that point at
 * the main key and inserting the given ones. Generated keys are written back into the maps.
 */
package kd.isc.iscb.util.connector;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.id.IDService;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * Writes row maps into a database table described by its metadata. Only the columns present in a
 * map are written.
 */
public class TableUtil {

	/**
	 * The value of the column in the map, by its name or else by its real name.
	 */
	public static Object getValue(Map<String, Object> data, Column c) {
		return data.containsKey(c.getName()) ? data.get(c.getName()) : data.get(c.getRealName());
	}

	private static boolean hasValue(Map<String, Object> data, Column c) {
		// Presence, not a non-null value, decides whether a column is written: a key mapped to
		// null writes NULL, while a missing key leaves the column out.
		return data.containsKey(c.getName()) || data.containsKey(c.getRealName());
	}

	/**
	 * The values of the judge fields, joined by commas.
	 */
	public static String calcKeys(Map<String, Object> data, List<String> judgeFields) {
		List<String> keys = new ArrayList<>(judgeFields.size());
		for (String f : judgeFields) {
			keys.add(D.s(data.get(f)));
		}
		return StringUtil.join(keys);
	}

	/**
	 * Rows are read in batches when requires holds "#BATCH_QUERY" = true.
	 */
	public static boolean useBatchQuery(Map<String, Object> requires) {
		return requires != null && D.x(requires.get("#BATCH_QUERY"));
	}

	/**
	 * requires' "#BATCH_SIZE" when positive, else the default.
	 */
	public static int getBatchSize(Map<String, Object> requires, int defaultSize) {
		int size = requires == null ? 0 : D.i(requires.get("#BATCH_SIZE"));
		// E.g. #BATCH_SIZE 500 gives 500, while 0, a negative number or a null requires gives
		// defaultSize.
		return size > 0 ? size : defaultSize;
	}

	public static void insert(Connection cn, Table table, Map<String, Object> data) {
		StringBuilder names = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		List<Object> values = new ArrayList<>();
		List<Integer> types = new ArrayList<>();
		for (int i = 0; i < table.getFieldCount(); i++) {
			Column c = table.getField(i);
			if (hasValue(data, c)) {
				// E.g. a table with fid, fname and fnote and a map holding fid and fname gives
				// INSERT INTO t (fid,fname) VALUES (?,?); keys that match no column are ignored.
				names.append(names.length() == 0 ? "" : ",").append(c.getBinding());
				marks.append(marks.length() == 0 ? "?" : ",?");
				values.add(c.toSqlParam(getValue(data, c)));
				types.add(c.getSqlType());
			}
		}
		DbUtil.executeUpdate(cn, "INSERT INTO " + table.getQuotedName() + " (" + names + ") VALUES (" + marks + ")", values, types);
	}

	/**
	 * Updates the row whose primary key the map holds; false when there is no such row.
	 */
	public static boolean update(Connection cn, Table table, Map<String, Object> data) {
		Column pk = table.getField(table.getPrimaryKeyName());
		StringBuilder sets = new StringBuilder();
		List<Object> values = new ArrayList<>();
		List<Integer> types = new ArrayList<>();
		for (int i = 0; i < table.getFieldCount(); i++) {
			Column c = table.getField(i);
			// The key column is left out of SET and bound last, for the WHERE.
			if (c != pk && hasValue(data, c)) {
				sets.append(sets.length() == 0 ? "" : ",").append(c.getBinding()).append("=?");
				values.add(c.toSqlParam(getValue(data, c)));
				types.add(c.getSqlType());
			}
		}
		values.add(pk.toSqlParam(getValue(data, pk)));
		types.add(pk.getSqlType());
		// With no column to set there is nothing to update, so a COUNT reports whether the key's
		// row exists; values then holds only the key.
		if (sets.length() == 0) {
			return D.l(DbUtil.executeScalar(cn, "SELECT COUNT(1) FROM " + table.getQuotedName() + " WHERE " + pk.getBinding() + "=?",
					values, types)) > 0;
		}
		return DbUtil.executeUpdate(cn, "UPDATE " + table.getQuotedName() + " SET " + sets + " WHERE " + pk.getBinding() + "=?", values,
				types) > 0;
	}

	/**
	 * The primary key of the row whose judge fields (else whose primary key) equal the map's values;
	 * null when there is none. condition, when given, is an extra SQL condition.
	 */
	public static Object queryPrimaryKey(Map<String, Object> data, Table table, String condition, List<String> judgeFields, Connection cn) {
		Column pk = table.getField(table.getPrimaryKeyName());
		List<String> fields = judgeFields == null || judgeFields.isEmpty() ? Collections.singletonList(pk.getName()) : judgeFields;
		// The condition is wrapped in parentheses so that an OR inside it cannot escape the ANDs
		// that follow. Without a condition, 1=1 lets every field start with AND.
		StringBuilder where = new StringBuilder(condition == null ? "1=1" : "(" + condition + ")");
		List<Object> values = new ArrayList<>();
		List<Integer> types = new ArrayList<>();
		for (String f : fields) {
			Column c = table.getField(f);
			Object v = getValue(data, c);
			// A null value becomes IS NULL, since = NULL never matches in SQL. E.g. fnumber "A"
			// and a null fname give (cond) AND fnumber=? AND fname IS NULL.
			if (v == null) {
				where.append(" AND ").append(c.getBinding()).append(" IS NULL");
			} else {
				where.append(" AND ").append(c.getBinding()).append("=?");
				values.add(c.toSqlParam(v));
				types.add(c.getSqlType());
			}
		}
		return DbUtil.executeScalar(cn, "SELECT " + pk.getBinding() + " FROM " + table.getQuotedName() + " WHERE " + where, values, types);
	}

	/**
	 * Runs the action for the map on the main table; its entry rows (data[entry] lists, each entry
	 * table given with its column that holds the main row's key) are written anew after the main
	 * row. judgeFields "$" names the fields that find the main row.
	 */
	@SuppressWarnings("unchecked")
	public static Response doAction(Connection cn, Map<String, Object> data, Table table, Map<String, Pair<Table, String>> entryTables,
			Map<String, List<String>> judgeFields, TableAction action) {
		// _INSERT never looks up a row and always inserts; _SAVE inserts only when no row matches.
		Object id = action == TableAction._INSERT ? null : queryPrimaryKey(data, table, null, judgeFields.get("$"), cn);
		String pk = table.getPrimaryKeyName();
		SaveDataType type;
		if (id == null) {
			if (action == TableAction._UPDATE || action == TableAction._DELETE) {
				// An _UPDATE or _DELETE of a missing row does nothing and reports NOP, with no id
				// or mappings.
				return new Response(null, SaveDataType.NOP, null);
			}
			// The key is generated before the insert, so the insert writes it and the entry rows
			// can point at it.
			id = newId(data, table, pk);
			insert(cn, table, data);
			type = SaveDataType.INSERT;
		} else {
			// Puts the found key into the map, so the WHERE of update uses it even when the row
			// was found by judge fields.
			data.put(pk, id);
			if (action == TableAction._DELETE) {
				// Entry rows are deleted first, before the main row they point at.
				deleteEntries(cn, entryTables, id);
				Column c = table.getField(pk);
				DbUtil.executeUpdate(cn, "DELETE FROM " + table.getQuotedName() + " WHERE " + c.getBinding() + "=?",
						Collections.singletonList(c.toSqlParam(id)), Collections.singletonList(c.getSqlType()));
				return new Response(D.s(id), SaveDataType.DELETE, null);
			}
			update(cn, table, data);
			// Old entry rows are dropped after the update and rebuilt below, so an entry table for
			// which the map gives no list is left empty.
			deleteEntries(cn, entryTables, id);
			type = SaveDataType.UPDATE;
		}
		Map<String, String> mappings = new HashMap<>();
		if (entryTables != null) {
			for (Map.Entry<String, Pair<Table, String>> e : entryTables.entrySet()) {
				Object rows = data.get(e.getKey());
				if (rows instanceof List) {
					Table entry = e.getValue().getA();
					for (Map<String, Object> row : (List<Map<String, Object>>) rows) {
						// Each entry row gets the main key in its link column and its own key
						// before the insert; a row's $id, when set, is mapped to that new key.
						row.put(e.getValue().getB(), id);
						Object entryId = newId(row, entry, entry.getPrimaryKeyName());
						insert(cn, entry, row);
						if (row.get("$id") != null) {
							mappings.put(D.s(row.get("$id")), D.s(entryId));
						}
					}
				}
			}
		}
		return new Response(D.s(id), type, mappings);
	}

	/**
	 * The map's primary key value; a new id is put into the map when it has none.
	 */
	private static Object newId(Map<String, Object> data, Table table, String pk) {
		if (pk == null) {
			return null;
		}
		Object id = getValue(data, table.getField(pk));
		// An empty string counts as no key, as null does.
		if (id == null || "".equals(id)) {
			id = IDService.get().genLongId();
			data.put(pk, id);
		}
		return id;
	}

	private static void deleteEntries(Connection cn, Map<String, Pair<Table, String>> entryTables, Object id) {
		if (entryTables == null) {
			return;
		}
		for (Pair<Table, String> p : entryTables.values()) {
			Column fk = p.getA().getField(p.getB());
			DbUtil.executeUpdate(cn, "DELETE FROM " + p.getA().getQuotedName() + " WHERE " + fk.getBinding() + "=?",
					Collections.singletonList(fk.toSqlParam(id)), Collections.singletonList(fk.getSqlType()));
		}
	}
}
