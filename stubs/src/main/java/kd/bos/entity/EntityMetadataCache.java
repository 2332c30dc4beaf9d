// Stand-in for the host's metadata cache: entity metadata read from the product's schema iscb/schema.sql alone
// (entity x = table t_x, field y = column fy, id = fid, and the "-- @..." comments above a CREATE TABLE).
package kd.bos.entity;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.VarcharProp;

public class EntityMetadataCache {

	private static final Pattern CREATE = Pattern.compile("(?i)^\\s*create\\s+table\\s+(?:if\\s+not\\s+exists\\s+)?(\\w+)");
	private static Map<String, MainEntityType> entities;
	private static final Map<String, Set<String>> tables = new HashMap<>();
	private static final Map<String, BasedataEntityType> outside = new ConcurrentHashMap<>();

	public static MainEntityType getDataEntityType(String entity) {
		MainEntityType t = all().get(entity);
		if (t == null) {
			throw new IllegalArgumentException("unknown entity: " + entity);
		}
		return t;
	}

	/** The referenced entity's type; an entity without a table gets a type with just its id. */
	public static DynamicObjectType getRefType(String entity) {
		MainEntityType t = all().get(entity);
		return t != null ? t : outside.computeIfAbsent(entity, n -> {
			BasedataEntityType b = new BasedataEntityType(n);
			DynamicProperty id = prop(new LongProp(), "id", null, Long.class, b);
			id.setDbType(java.sql.Types.BIGINT);
			b.setPrimaryKey(id);
			return b;
		});
	}

	/** Fills the host's entity catalog bos_entityinfo with the entities of the schema (all base-data form models). */
	public static void fillCatalog(Connection cn) throws SQLException {
		try (PreparedStatement ps = cn.prepareStatement("MERGE INTO t_bos_entityinfo (fid, fname, ftablename, fpkfieldname,"
				+ " fmodeltype) KEY(fid) VALUES (?, ?, ?, ?, 'BaseFormModel')")) {
			for (MainEntityType t : all().values()) {
				ps.setString(1, t.getName());
				ps.setString(2, t.getName());
				ps.setString(3, t.getAlias());
				ps.setString(4, t.getPrimaryKey() == null ? null : t.getPrimaryKey().getAlias());
				ps.addBatch();
			}
			ps.executeBatch();
		}
	}

	public static boolean hasColumn(String table, String column) {
		Set<String> cols = tables.get(table.toLowerCase(Locale.ROOT));
		return cols != null && (column == null || cols.contains(column.toLowerCase(Locale.ROOT)));
	}

	private static synchronized Map<String, MainEntityType> all() {
		if (entities == null) {
			String text = DB.schemaText();
			entities = text == null ? new HashMap<>() : parse(text);
		}
		return entities;
	}

	private static Map<String, MainEntityType> parse(String text) {
		List<String[]> found = new ArrayList<>(); // table, annotations, body
		StringBuilder notes = new StringBuilder();
		String[] lines = text.split("\r?\n");
		for (int i = 0; i < lines.length; i++) {
			String t = lines[i].trim();
			Matcher m = CREATE.matcher(t);
			if (t.startsWith("-- @")) {
				notes.append(t.substring(4)).append('\n');
			} else if (m.find()) {
				StringBuilder body = new StringBuilder();
				while (i < lines.length) {
					String line = lines[i].replaceAll("--.*$", "").trim();
					body.append(line).append('\n');
					if (line.endsWith(";")) {
						break;
					}
					i++;
				}
				found.add(new String[] { m.group(1), notes.toString(), body.toString() });
				notes.setLength(0);
			} else {
				notes.setLength(0);
			}
		}
		Map<String, Map<String, String>> columns = new HashMap<>();
		Set<String> linkTables = new HashSet<>();
		for (String[] f : found) {
			String b = f[2];
			Map<String, String> cols = new LinkedHashMap<>();
			int depth = 0;
			StringBuilder part = new StringBuilder();
			for (char c : b.substring(b.indexOf('(') + 1, b.lastIndexOf(')')).toCharArray()) {
				depth += c == '(' ? 1 : c == ')' ? -1 : 0;
				if (c == ',' && depth == 0) {
					column(part.toString(), cols);
					part.setLength(0);
				} else {
					part.append(c);
				}
			}
			column(part.toString(), cols);
			columns.put(f[0].toLowerCase(Locale.ROOT), cols);
			tables.put(f[0].toLowerCase(Locale.ROOT), cols.keySet());
			for (String[] n : notes(f[1], "mulref")) {
				linkTables.add(n[3].toLowerCase(Locale.ROOT));
			}
		}
		Map<String, MainEntityType> result = new LinkedHashMap<>();
		Map<String, DynamicObjectType> owners = new HashMap<>();
		List<String[]> entries = new ArrayList<>();
		for (String[] f : found) {
			String table = f[0].toLowerCase(Locale.ROOT);
			boolean side = table.endsWith("_l") && columns.containsKey(table.substring(0, table.length() - 2));
			if (side || linkTables.contains(table)) {
				continue;
			}
			if (!notes(f[1], "entry").isEmpty()) {
				entries.add(f);
				continue;
			}
			List<String[]> named = notes(f[1], "entity");
			String name = !named.isEmpty() ? named.get(0)[1] : table.startsWith("t_") ? table.substring(2) : table;
			BasedataEntityType type = new BasedataEntityType(name);
			fill(type, f, columns.get(table), false);
			result.put(name, type);
			owners.put(name, type);
		}
		for (boolean progress = true; progress && !entries.isEmpty();) {
			progress = false;
			for (String[] f : new ArrayList<>(entries)) {
				String[] n = notes(f[1], "entry").get(0);
				DynamicObjectType parent = owners.get(n[2]);
				if (parent == null) {
					continue;
				}
				EntryType type = new EntryType(n[1]);
				type.setParent(parent);
				fill(type, f, columns.get(f[0].toLowerCase(Locale.ROOT)), true);
				EntryProp p = prop(new EntryProp(), n[1], null, null, parent);
				p.setItemType(type);
				DynamicObjectType main = parent;
				while (!(main instanceof MainEntityType)) {
					main = (DynamicObjectType) main.getParent();
				}
				((MainEntityType) main).getAllEntities().put(n[1], type);
				owners.put(n[1], type);
				entries.remove(f);
				progress = true;
			}
		}
		return result;
	}

	private static void column(String def, Map<String, String> cols) {
		String[] w = def.trim().split("\\s+");
		String first = w[0].toUpperCase(Locale.ROOT);
		if (w.length > 1 && !first.matches("PRIMARY|CONSTRAINT|UNIQUE|FOREIGN|INDEX|KEY|CHECK")) {
			cols.put(w[0].toLowerCase(Locale.ROOT), w[1].toUpperCase(Locale.ROOT).replaceAll("\\(.*", ""));
		}
	}

	private static List<String[]> notes(String notes, String kind) {
		List<String[]> list = new ArrayList<>();
		for (String line : notes.split("\n")) {
			String[] w = line.trim().split("\\s+", kind.equals("type") ? 4 : 5);
			if (w[0].equals(kind)) {
				list.add(w);
			}
		}
		return list;
	}

	private static void fill(DynamicObjectType type, String[] f, Map<String, String> cols, boolean entry) {
		String table = f[0];
		type.setAlias(table);
		Map<String, String> fieldCols = new LinkedHashMap<>();
		for (String[] n : notes(f[1], "column")) {
			fieldCols.put(n[1], n[2].toLowerCase(Locale.ROOT));
		}
		Map<String, String> byCol = new HashMap<>();
		fieldCols.forEach((k, v) -> byCol.put(v, k));
		Map<String, String> refs = new HashMap<>();
		for (String[] n : notes(f[1], "ref")) {
			refs.put(n[1], n[2]);
		}
		Map<String, String[]> kinds = new HashMap<>();
		for (String[] n : notes(f[1], "type")) {
			kinds.put(n[1], n);
		}
		Set<String> multi = new HashSet<>();
		for (String[] n : notes(f[1], "multilang")) {
			for (String s : n[1].split(",")) {
				multi.add(s.trim());
			}
		}
		String pkCol = entry ? "fentryid" : "fid";
		for (Map.Entry<String, String> c : cols.entrySet()) {
			String col = c.getKey();
			if (entry && col.equals("fid")) {
				continue;
			}
			String field = byCol.containsKey(col) ? byCol.get(col)
					: col.equals(pkCol) ? "id" : col.startsWith("f") ? col.substring(1) : col;
			DynamicProperty p = simple(field, col, c.getValue(), refs, kinds, multi, type);
			p.setDbType(dbType(c.getValue()));
			if (col.equals(pkCol)) {
				type.setPrimaryKey(p);
			}
		}
		for (String field : multi) {
			if (type.getProperty(field) == null) {
				prop(new MuliLangTextProp(), field, fieldCols.getOrDefault(field, "f" + field), String.class, type);
			}
		}
		for (String[] n : notes(f[1], "mulref")) {
			String[] kind = kinds.get(n[1]);
			mulref(kind != null && "attachment".equals(kind[2]) ? new AttachmentProp() : new MulBasedataProp(), n[1], n[2],
					n[3], type);
		}
		kinds.forEach((field, k) -> {
			if ("attachment".equals(k[2]) && type.getProperty(field) == null) {
				mulref(new AttachmentProp(), field, "bd_attachment", table + "_" + field, type);
			}
		});
	}

	private static int dbType(String sqlType) {
		try {
			return java.sql.JDBCType.valueOf(sqlType.equals("INT") ? "INTEGER" : sqlType).getVendorTypeNumber();
		} catch (IllegalArgumentException e) {
			return java.sql.Types.OTHER;
		}
	}

	private static void mulref(MulBasedataProp p, String field, String entity, String link, DynamicObjectType owner) {
		EntityType item = new EntityType(link);
		item.setAlias(link);
		item.setParent(owner);
		item.setPrimaryKey(prop(new LongProp(), "pkid", "fpkid", Long.class, item));
		prop(new BasedataProp(), "fbasedataid", "fbasedataid", Object.class, item).setBaseEntityId(entity);
		p.setItemType(item);
		prop(p, field, null, null, owner);
	}

	private static DynamicProperty simple(String field, String col, String sqlType, Map<String, String> refs,
			Map<String, String[]> kinds, Set<String> multi, DynamicObjectType type) {
		if (refs.containsKey(field)) {
			BasedataProp p = prop(new BasedataProp(), field, col, Object.class, type);
			p.setBaseEntityId(refs.get(field));
			return p;
		}
		if (multi.contains(field)) {
			return prop(new MuliLangTextProp(), field, col, String.class, type);
		}
		String[] k = kinds.get(field);
		String kind = k != null ? k[2] : sqlType.matches("N?VARCHAR.*|N?CHAR.*") ? "varchar"
				: sqlType.matches("N?CLOB|N?TEXT") ? "text" : sqlType.equals("BIGINT") ? "long"
						: sqlType.matches("INT|INTEGER|SMALLINT|TINYINT") ? "int"
								: sqlType.matches("DECIMAL|NUMERIC|NUMBER") ? "decimal"
										: sqlType.matches("TIMESTAMP|DATE|DATETIME") ? "date"
												: sqlType.matches("BOOLEAN|BIT") ? "boolean" : "varchar";
		switch (kind) {
		case "boolean":
			return prop(new BooleanProp(), field, col, Boolean.class, type);
		case "combo":
			ComboProp c = prop(new ComboProp(), field, col, String.class, type);
			for (String item : k.length > 3 ? k[3].split(";") : new String[0]) {
				String[] vt = item.split("=", 2);
				c.getComboItems().add(new ValueMapItem(vt[0].trim(), new LocaleString(vt.length > 1 ? vt[1].trim() : vt[0])));
			}
			return c;
		case "date":
			return prop(new DateTimeProp(), field, col, Date.class, type);
		case "decimal":
			return prop(new DecimalProp(), field, col, BigDecimal.class, type);
		case "int":
			return prop(new IntegerProp(), field, col, Integer.class, type);
		case "long":
			return prop(new LongProp(), field, col, Long.class, type);
		case "text":
			return prop(new TextProp(), field, col, String.class, type);
		default:
			return prop(new VarcharProp(), field, col, String.class, type);
		}
	}

	private static <P extends DynamicProperty> P prop(P p, String name, String col, Class<?> cls,
			DynamicObjectType owner) {
		p.setName(name);
		p.setAlias(col);
		if (cls != null) {
			p.setPropertyType(cls);
		}
		owner.addProperty(p);
		return p;
	}
}
