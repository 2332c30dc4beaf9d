/*
 * Keeps columns in the order added, for access by position, and also indexes them by name in a
 * case-insensitive TreeMap. add keeps both views in step and records the first primary-key column;
 * DataRow and DbUtil resolve names through findField and getField. The static quote helper applies
 * the quote char to the schema name here and to the column binding in Column.
 */
package kd.isc.iscb.util.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.resource.ResManager;

/**
 * 一组列（表或查询结果）；按列名查找不分大小写。
 */
public class Schema {

	private final String name;
	private final char quote;
	private final List<Column> fields = new ArrayList<Column>();
	/**
	 * Case-insensitive order makes ID, Id and id the same key.
	 */
	private final Map<String, Column> index = new TreeMap<String, Column>(String.CASE_INSENSITIVE_ORDER);
	/**
	 * Set by the first primary-key column added and never changed afterwards.
	 */
	private String primaryKeyName;

	Schema(String name, char quote) {
		this.name = name;
		this.quote = quote;
	}

	static String quote(String name, char quote) {
		// A space means no quoting; '[' closes with ']' and any other char closes with itself, so
		// T becomes [T] or "T".
		return quote == ' ' ? name : quote + name + (quote == '[' ? ']' : quote);
	}

	void add(Column c) {
		fields.add(c);
		// putIfAbsent keeps the first column for a name, so when two columns differ only in case
		// both stay in fields but lookups find the first.
		index.putIfAbsent(c.getName(), c);
		if (c.isPrimaryKey() && primaryKeyName == null) {
			primaryKeyName = c.getName();
		}
	}

	public String getName() {
		return name;
	}

	public String getQuotedName() {
		return quote(name, quote);
	}

	/**
	 * 主键列名；复合主键时为第一列，无主键时为 null。
	 */
	public String getPrimaryKeyName() {
		return primaryKeyName;
	}

	/**
	 * 没有该列时为 null。
	 */
	public Column findField(String name) {
		// A null name gives null instead of reaching the comparator, which would throw on null.
		return name == null ? null : index.get(name);
	}

	public Column getField(String name) {
		Column c = findField(name);
		if (c == null) {
			// The message, loaded from localized resources, names both the schema and the missing
			// field.
			throw new IllegalArgumentException(String.format(ResManager.loadKDString("“%1$s”中没有字段“%2$s”。", "Schema_0",
					"isc-iscb-platform-core", new Object[0]), this.name, name));
		}
		return c;
	}

	public Column getField(int i) {
		// Positions start at 0 and follow the order of add; an out-of-range position throws.
		return fields.get(i);
	}

	public int getFieldCount() {
		return fields.size();
	}
}
