// Stand-in for the host's entity store: loads, queries, saves and deletes DynamicObjects on the product's own tables
// (metadata from EntityMetadataCache), so entity calls and the product's raw SQL see the same rows.
package kd.bos.orm.impl;

import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.id.IDService;
import kd.bos.orm.query.QFilter;

public class EntityStore {

	/** A SELECT over an entity's table with the joins its field paths need. */
	public static class Query {
		private final DynamicObjectType type;
		private final StringBuilder joins = new StringBuilder();
		private final Map<String, String> aliases = new HashMap<>();
		private final Map<String, DynamicProperty> props = new HashMap<>();

		public Query(DynamicObjectType type) {
			this.type = type;
		}

		/** The SQL column expression of a field path ("name", "group.id", "group.number", "entry.field"). */
		public String col(String path) {
			return resolve(type, "t", path.trim(), path.trim());
		}

		/** A filter value as stored for the field path's column. */
		public Object value(String path, Object v) {
			col(path);
			return toDb(props.get(path.trim()), v);
		}

		private String resolve(DynamicObjectType t, String alias, String path, String full) {
			int dot = path.indexOf('.');
			String head = dot < 0 ? path : path.substring(0, dot);
			String rest = dot < 0 ? null : path.substring(dot + 1);
			DynamicProperty p = t.getProperty(head);
			if (p == null && head.endsWith("_id") && t.getProperty(head.substring(0, head.length() - 3)) instanceof BasedataProp) {
				p = t.getProperty(head.substring(0, head.length() - 3));
				rest = rest == null ? "id" : rest;
			}
			if (p == null) {
				throw new IllegalArgumentException("entity " + t.getName() + " has no property " + head);
			}
			props.put(full, p);
			if (p instanceof BasedataProp) {
				DynamicObjectType ref = ((BasedataProp) p).getComplexType();
				if (rest == null || ref.getPrimaryKey().getName().equals(rest) || ref.getAlias() == null) {
					return alias + "." + p.getAlias();
				}
				return resolve(ref, join(alias, p, ref.getAlias(), "fid", alias + "." + p.getAlias()), rest, full);
			}
			if (p instanceof EntryProp || p instanceof MulBasedataProp) {
				DynamicObjectType item = items(p);
				String a = join(alias, p, item.getAlias(), "fid", alias + "." + pkColumn(t));
				return rest == null ? a + "." + pkColumn(item) : resolve(item, a, rest, full);
			}
			if (p instanceof MuliLangTextProp && EntityMetadataCache.hasColumn(t.getAlias() + "_L", p.getAlias())) {
				String a = join(alias, p, t.getAlias() + "_L", "fid", alias + "." + pkColumn(t) + " AND {a}.flocaleid = '"
						+ LocaleString.CURRENT + "'");
				return EntityMetadataCache.hasColumn(t.getAlias(), p.getAlias())
						? "COALESCE(" + a + "." + p.getAlias() + ", " + alias + "." + p.getAlias() + ")"
						: a + "." + p.getAlias();
			}
			return alias + "." + (p == t.getPrimaryKey() ? pkColumn(t) : p.getAlias());
		}

		private String join(String alias, DynamicProperty p, String table, String col, String on) {
			String key = alias + "." + p.getName() + "." + table;
			String a = aliases.get(key);
			if (a == null) {
				a = "j" + aliases.size();
				aliases.put(key, a);
				joins.append(" LEFT JOIN ").append(table).append(' ').append(a).append(" ON ").append(a).append('.')
						.append(col).append(" = ").append(on.replace("{a}", a));
			}
			return a;
		}

		public String from() {
			return " FROM " + type.getAlias() + " t" + joins;
		}
	}

	public static DynamicObjectType items(IDataEntityProperty p) {
		return p instanceof EntryProp ? ((EntryProp) p).getDynamicCollectionItemPropertyType()
				: ((MulBasedataProp) p).getDynamicCollectionItemPropertyType();
	}

	static String pkColumn(DynamicObjectType t) {
		String alias = t.getPrimaryKey().getAlias();
		return alias != null ? alias : "fid";
	}

	private static String where(Query q, QFilter[] filters, List<Object> params) {
		StringBuilder sb = new StringBuilder();
		if (filters != null) {
			for (QFilter f : filters) {
				if (f != null) {
					sb.append(sb.length() == 0 ? " WHERE " : " AND ").append(f.toSql(q, params));
				}
			}
		}
		return sb.toString();
	}

	private static String orderBy(Query q, String orderBy) {
		if (orderBy == null || orderBy.trim().isEmpty()) {
			return "";
		}
		StringBuilder sb = new StringBuilder(" ORDER BY ");
		for (String item : orderBy.split(",")) {
			String[] w = item.trim().split("\\s+");
			sb.append(sb.length() > 10 ? ", " : "").append(q.col(w[0])).append(w.length > 1 ? " " + w[1] : "");
		}
		return sb.toString();
	}

	// ---------------------------------------------------------------- flat queries

	/** Rows of the selected field paths: [0] = names, then one Object[] per row. */
	public static List<Object[]> queryRows(DynamicObjectType type, String fields, QFilter[] filters, String orderBy,
			int top, boolean distinct) {
		Query q = new Query(type);
		List<String> names = new ArrayList<>();
		StringBuilder select = new StringBuilder();
		for (String f : fields.split(",")) {
			String[] w = f.trim().split("(?i)\\s+as\\s+|\\s+");
			if (!w[0].isEmpty()) {
				select.append(select.length() == 0 ? "" : ", ").append(q.col(w[0]));
				names.add(w[w.length - 1]);
			}
		}
		List<Object> params = new ArrayList<>();
		String where = where(q, filters, params);
		String order = orderBy(q, orderBy);
		if (distinct && !order.isEmpty()) {
			// DISTINCT needs the ORDER BY expressions in the select list; they are cut off below
			select.append(", ").append(order.substring(10).replaceAll("(?i) (asc|desc)(,|$)", "$2"));
		}
		String sql = "SELECT " + (distinct ? "DISTINCT " : "") + (top >= 0 ? "TOP " + top + " " : "") + select + q.from()
				+ where + order;
		List<Object[]> rows = new ArrayList<>();
		rows.add(names.toArray());
		List<DynamicProperty> props = new ArrayList<>();
		for (String f : fields.split(",")) {
			if (!f.trim().isEmpty()) {
				props.add(q.props.get(f.trim().split("\\s+")[0]));
			}
		}
		read(sql, params, rs -> {
			Object[] row = new Object[names.size()];
			for (int i = 0; i < row.length; i++) {
				DynamicProperty p = props.get(i);
				row[i] = p instanceof BasedataProp || p instanceof MuliLangTextProp ? plain(rs.getObject(i + 1))
						: fromDb(p, rs.getObject(i + 1));
			}
			rows.add(row);
		});
		return rows;
	}

	/** Flat rows as objects whose property names are the selected field paths. */
	public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
		List<Object[]> rows = queryRows(EntityMetadataCache.getDataEntityType(entity), fields, filters, orderBy, top, false);
		DynamicObjectType flat = new DynamicObjectType(entity);
		for (Object name : rows.get(0)) {
			DynamicProperty p = new DynamicProperty();
			p.setName((String) name);
			flat.addProperty(p);
		}
		DynamicObjectCollection result = new DynamicObjectCollection(flat, null);
		for (Object[] row : rows.subList(1, rows.size())) {
			DynamicObject o = result.addNew();
			for (int i = 0; i < row.length; i++) {
				o.set((String) rows.get(0)[i], row[i]);
			}
		}
		return result;
	}

	public static int count(DynamicObjectType type, QFilter[] filters, boolean distinct) {
		Query q = new Query(type);
		List<Object> params = new ArrayList<>();
		String where = where(q, filters, params);
		String sql = "SELECT COUNT(" + (distinct ? "DISTINCT " : "") + "t." + pkColumn(type) + ")" + q.from() + where;
		int[] n = new int[1];
		read(sql, params, rs -> n[0] = rs.getInt(1));
		return n[0];
	}

	public static List<Object> ids(DynamicObjectType type, QFilter[] filters, String orderBy, int top) {
		Set<Object> ids = new java.util.LinkedHashSet<>();
		List<Object[]> rows = queryRows(type, "id", filters, orderBy, -1, false);
		for (Object[] row : rows.subList(1, rows.size())) {
			if (top < 0 || ids.size() < top) {
				ids.add(row[0]);
			}
		}
		return new ArrayList<>(ids);
	}

	// ---------------------------------------------------------------- loading objects

	public static DynamicObject[] load(DynamicObjectType type, Collection<?> ids) {
		Map<Object, DynamicObject> map = new LinkedHashMap<>();
		for (DynamicObject o : loadRows(type, "fid", ids, null, false)) {
			map.put(key(o.getPkValue()), o);
		}
		List<DynamicObject> list = new ArrayList<>();
		for (Object id : ids) {
			DynamicObject o = map.remove(key(toDb(type.getPrimaryKey(), id)));
			if (o != null) {
				list.add(o);
			}
		}
		return list.toArray(new DynamicObject[0]);
	}

	private static Object key(Object id) {
		return id == null ? null : id.toString();
	}

	/** Objects of a table whose column in the given values, with their entries, texts and references. */
	private static List<DynamicObject> loadRows(DynamicObjectType type, String column, Collection<?> keys,
			Map<Object, DynamicObjectCollection> parents, boolean shallow) {
		List<DynamicObject> list = new ArrayList<>();
		if (keys.isEmpty()) {
			return list;
		}
		List<Object> params = new ArrayList<>();
		for (Object k : keys) {
			params.add(column.equals("fid") && parents == null ? toDb(type.getPrimaryKey(), k) : k);
		}
		boolean entry = parents != null;
		String sql = "SELECT * FROM " + type.getAlias() + " WHERE " + column + " IN (" + marks(keys.size()) + ")"
				+ (entry && type.getProperty("seq") != null ? " ORDER BY fseq" : "");
		Map<Object, DynamicObject> byId = new LinkedHashMap<>();
		read(sql, params, rs -> {
			DynamicObject o = parents == null ? new DynamicObject(type) : parents.get(key(rs.getObject("fid"))).addNew();
			Set<String> labels = labels(rs);
			for (IDataEntityProperty p : type.getProperties()) {
				String col = p == type.getPrimaryKey() ? pkColumn(type) : p.getAlias();
				if (col == null || !labels.contains(col.toUpperCase(Locale.ROOT))) {
					continue;
				}
				Object v = rs.getObject(col);
				if (p instanceof BasedataProp) {
					DynamicObjectType ref = ((BasedataProp) p).getComplexType();
					o.set(p.getName(), isEmptyRef(v) ? null : shallow ? idObject(ref, v) : refObject(ref, v));
				} else if (p instanceof MuliLangTextProp) {
					o.set(p.getName(), plain(v));
				} else {
					o.set(p.getName(), fromDb(p, v));
				}
			}
			byId.put(key(o.getPkValue()), o);
			list.add(o);
		});
		if (byId.isEmpty()) {
			return list;
		}
		loadTexts(type, byId);
		if (shallow) {
			return list;
		}
		for (IDataEntityProperty p : type.getProperties()) {
			if (p instanceof EntryProp || p instanceof MulBasedataProp) {
				Map<Object, DynamicObjectCollection> colls = new HashMap<>();
				byId.forEach((k, o) -> colls.put(k, o.getDynamicObjectCollection(p.getName())));
				loadRows(items(p), "fid", byId.keySet().stream().map(k -> byId.get(k).getPkValue()).collect(
						java.util.stream.Collectors.toList()), colls, false);
			}
		}
		return list;
	}

	private static boolean isEmptyRef(Object v) {
		return v == null || (v instanceof Number && ((Number) v).longValue() == 0) || v.toString().trim().isEmpty();
	}

	private static void loadTexts(DynamicObjectType type, Map<Object, DynamicObject> byId) {
		String side = type.getAlias() + "_L";
		if (!EntityMetadataCache.hasColumn(side, null)) {
			return;
		}
		List<Object> ids = new ArrayList<>();
		byId.values().forEach(o -> ids.add(o.getPkValue()));
		read("SELECT * FROM " + side + " WHERE fid IN (" + marks(ids.size()) + ")", ids, rs -> {
			DynamicObject o = byId.get(key(rs.getObject("fid")));
			Set<String> labels = labels(rs);
			for (IDataEntityProperty p : type.getProperties()) {
				if (p instanceof MuliLangTextProp && labels.contains(p.getAlias().toUpperCase(Locale.ROOT))) {
					((LocaleString) o.get(p.getName())).put(rs.getString("flocaleid"), rs.getString(p.getAlias()));
				}
			}
		});
	}

	/** A referenced object: id, number and name from its table when the entity has one, else just the id. */
	public static DynamicObject refObject(DynamicObjectType type, Object id) {
		if (type.getAlias() != null) {
			List<DynamicObject> found = loadRows(type, "fid", java.util.Collections.singletonList(id), null, true);
			if (!found.isEmpty()) {
				return found.get(0);
			}
		}
		return idObject(type, id);
	}

	private static DynamicObject idObject(DynamicObjectType type, Object id) {
		DynamicObject o = new DynamicObject(type);
		o.set(type.getPrimaryKey().getName(), id);
		return o;
	}

	// ---------------------------------------------------------------- saving and deleting

	public static Object[] save(DynamicObject[] objects) {
		Object[] ids = new Object[objects.length];
		try (TXHandle h = TX.required()) {
			Connection cn = TX.getConnection("ISCB", false);
			for (int i = 0; i < objects.length; i++) {
				ids[i] = saveRow(cn, objects[i], null);
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
		return ids;
	}

	private static Object saveRow(Connection cn, DynamicObject o, Object parentId) throws SQLException {
		DynamicObjectType type = o.getDynamicObjectType();
		String pk = pkColumn(type);
		Object id = o.getPkValue();
		if (id == null || (id instanceof Number && ((Number) id).longValue() == 0) || id.toString().isEmpty()) {
			id = type.getPrimaryKey() instanceof LongProp ? (Object) IDService.get().genLongId()
					: Long.toString(IDService.get().genLongId());
			o.set(type.getPrimaryKey().getName(), id);
		}
		boolean exists = parentId == null && exists(cn, type.getAlias(), pk, id);
		List<String> cols = new ArrayList<>();
		List<Object> values = new ArrayList<>();
		for (IDataEntityProperty p : type.getProperties()) {
			if (p != type.getPrimaryKey() && p.getAlias() != null && EntityMetadataCache.hasColumn(type.getAlias(), p.getAlias())) {
				Object v = toDb(p, o.get(p.getName()));
				// a new row leaves a field without a value to its default, as a new form does
				if (v != null || exists) {
					cols.add(p.getAlias());
					values.add(v);
				}
			}
		}
		if (parentId != null) {
			cols.add("fid");
			values.add(parentId);
		}
		StringBuilder sql = new StringBuilder();
		if (exists) {
			for (String c : cols) {
				sql.append(sql.length() == 0 ? "UPDATE " + type.getAlias() + " SET " : ", ").append(c).append(" = ?");
			}
			sql.append(cols.isEmpty() ? "UPDATE " + type.getAlias() + " SET " + pk + " = " + pk : "").append(" WHERE ")
					.append(pk).append(" = ?");
		} else {
			cols.add(0, pk);
			sql.append("INSERT INTO ").append(type.getAlias()).append(" (").append(String.join(", ", cols))
					.append(") VALUES (").append(marks(cols.size())).append(')');
		}
		values.add(exists ? values.size() : 0, id);
		execute(cn, sql.toString(), values);
		saveTexts(cn, o, id);
		for (IDataEntityProperty p : type.getProperties()) {
			if (p instanceof EntryProp || p instanceof MulBasedataProp) {
				deleteChildren(cn, items(p), java.util.Collections.singletonList(id));
				int seq = 1;
				for (DynamicObject row : o.getDynamicObjectCollection(p.getName())) {
					if (row.containsProperty("seq") && row.getInt("seq") == 0) {
						row.set("seq", seq);
					}
					seq++;
					saveRow(cn, row, id);
				}
			}
		}
		return id;
	}

	private static void saveTexts(Connection cn, DynamicObject o, Object id) throws SQLException {
		DynamicObjectType type = o.getDynamicObjectType();
		String side = type.getAlias() + "_L";
		if (!EntityMetadataCache.hasColumn(side, null)) {
			return;
		}
		execute(cn, "DELETE FROM " + side + " WHERE fid = ?", java.util.Collections.singletonList(id));
		Map<String, Map<String, String>> byLocale = new LinkedHashMap<>();
		for (IDataEntityProperty p : type.getProperties()) {
			if (p instanceof MuliLangTextProp && EntityMetadataCache.hasColumn(side, p.getAlias())) {
				((LocaleString) o.get(p.getName())).forEach((locale, text) -> byLocale
						.computeIfAbsent(locale, l -> new LinkedHashMap<>()).put(p.getAlias(), text));
			}
		}
		for (Map.Entry<String, Map<String, String>> e : byLocale.entrySet()) {
			List<Object> values = new ArrayList<>();
			values.add(Long.toString(IDService.get().genLongId()));
			values.add(id);
			values.add(e.getKey());
			values.addAll(e.getValue().values());
			execute(cn, "INSERT INTO " + side + " (fpkid, fid, flocaleid, " + String.join(", ", e.getValue().keySet())
					+ ") VALUES (" + marks(values.size()) + ")", values);
		}
	}

	private static void deleteChildren(Connection cn, DynamicObjectType item, List<Object> parentIds) throws SQLException {
		if (parentIds.isEmpty()) {
			return;
		}
		String pk = pkColumn(item);
		List<Object> ids = new ArrayList<>();
		try (PreparedStatement ps = DB.prepare(cn, "SELECT " + pk + " FROM " + item.getAlias() + " WHERE fid IN ("
				+ marks(parentIds.size()) + ")", parentIds.toArray()); ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				ids.add(rs.getObject(1));
			}
		}
		deleteRows(cn, item, pk, ids);
	}

	private static void deleteRows(Connection cn, DynamicObjectType type, String pk, List<Object> ids) throws SQLException {
		if (ids.isEmpty()) {
			return;
		}
		for (IDataEntityProperty p : type.getProperties()) {
			if (p instanceof EntryProp || p instanceof MulBasedataProp) {
				deleteChildren(cn, items(p), ids);
			}
		}
		if (EntityMetadataCache.hasColumn(type.getAlias() + "_L", null)) {
			execute(cn, "DELETE FROM " + type.getAlias() + "_L WHERE fid IN (" + marks(ids.size()) + ")", ids);
		}
		execute(cn, "DELETE FROM " + type.getAlias() + " WHERE " + pk + " IN (" + marks(ids.size()) + ")", ids);
	}

	/** Deletes the objects with these ids (with their entries and texts); returns the ids that were there. */
	public static List<Object> delete(DynamicObjectType type, List<Object> ids) {
		List<Object> found = new ArrayList<>();
		for (DynamicObject o : load(type, ids)) {
			found.add(o.getPkValue());
		}
		try (TXHandle h = TX.required()) {
			deleteRows(TX.getConnection("ISCB", false), type, pkColumn(type), found);
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
		return found;
	}

	private static boolean exists(Connection cn, String table, String pk, Object id) throws SQLException {
		try (PreparedStatement ps = DB.prepare(cn, "SELECT 1 FROM " + table + " WHERE " + pk + " = ?", new Object[] { id });
				ResultSet rs = ps.executeQuery()) {
			return rs.next();
		}
	}

	// ---------------------------------------------------------------- values and JDBC

	public static Object toPropValue(IDataEntityProperty p, Object v) {
		if (v == null || v instanceof DynamicObject || v instanceof Collection) {
			return v;
		}
		String s = v.toString().trim();
		if (p instanceof BooleanProp) {
			return v instanceof Boolean ? v : "1".equals(s) || "true".equalsIgnoreCase(s);
		} else if (p instanceof LongProp) {
			return v instanceof Number ? ((Number) v).longValue() : s.isEmpty() ? 0L : Long.parseLong(s);
		} else if (p instanceof IntegerProp) {
			return v instanceof Number ? ((Number) v).intValue() : s.isEmpty() ? 0 : Integer.parseInt(s);
		} else if (p instanceof DecimalProp) {
			return v instanceof BigDecimal ? v : s.isEmpty() ? null : new BigDecimal(s);
		} else if (p instanceof DateTimeProp && v instanceof Number) {
			// a date written out as epoch milliseconds (JSON) and read back
			return new Timestamp(((Number) v).longValue());
		} else if (v instanceof Enum) {
			// an enum value such as the host's Lang is kept as its name
			return s;
		}
		return v;
	}

	static Object fromDb(IDataEntityProperty p, Object v) {
		return toPropValue(p, plain(v));
	}

	private static Object plain(Object v) {
		try {
			return v instanceof Clob ? ((Clob) v).getSubString(1, (int) ((Clob) v).length()) : v;
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	static Object toDb(IDataEntityProperty p, Object v) {
		if (v instanceof DynamicObject) {
			return ((DynamicObject) v).getPkValue();
		} else if (v == null && p instanceof BasedataProp) {
			return ((BasedataProp) p).getRefIdProp() instanceof LongProp ? (Object) 0L : null;
		} else if (v instanceof Boolean) {
			return (Boolean) v ? "1" : "0";
		} else if (v != null && p instanceof BooleanProp) {
			// a flag given as text ("1", "true") is stored as the flag's '1'/'0', never bound as a BOOLEAN
			return Boolean.TRUE.equals(toPropValue(p, v)) ? "1" : "0";
		} else if (v instanceof LocaleString) {
			return ((LocaleString) v).getLocaleValue();
		} else if (v instanceof Date && !(v instanceof Timestamp) && p instanceof DateTimeProp) {
			return new Timestamp(((Date) v).getTime());
		} else if (v instanceof Character) {
			return v.toString();
		}
		return p instanceof BasedataProp ? v : toPropValue(p, v);
	}

	private static String marks(int n) {
		return String.join(",", java.util.Collections.nCopies(n, "?"));
	}

	private static Set<String> labels(ResultSet rs) throws SQLException {
		Set<String> set = new HashSet<>();
		ResultSetMetaData md = rs.getMetaData();
		for (int i = 1; i <= md.getColumnCount(); i++) {
			set.add(md.getColumnLabel(i).toUpperCase(Locale.ROOT));
		}
		return set;
	}

	private interface RowReader {
		void read(ResultSet rs) throws SQLException;
	}

	private static void read(String sql, List<Object> params, RowReader reader) {
		Connection cn = TX.getConnection("ISCB", true);
		try (PreparedStatement ps = DB.prepare(cn, sql, params.toArray()); ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				reader.read(rs);
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
		} finally {
			DB.closeQuietly(cn);
		}
	}

	private static void execute(Connection cn, String sql, List<Object> values) throws SQLException {
		try (PreparedStatement ps = DB.prepare(cn, sql, values.toArray())) {
			ps.executeUpdate();
		}
	}
}
