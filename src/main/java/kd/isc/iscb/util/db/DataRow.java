/*
 * Stores one result row as an insertion-ordered map keyed by the column labels in result order,
 * and answers get and containsKey for any case of a label by resolving it through the row's
 * Schema. The row reader puts values under the exact labels; only lookups take the
 * case-insensitive path.
 */
package kd.isc.iscb.util.db;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 查询结果的一行：以列标签为键的 Map，取值时列名不分大小写。
 */
public class DataRow extends LinkedHashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	private final transient Schema schema;

	DataRow(Schema schema) {
		// Room for twice the column count keeps the table under the 0.75 load factor, so filling
		// the row never resizes it.
		super(schema.getFieldCount() * 2);
		this.schema = schema;
	}

	@Override
	public Object get(Object key) {
		return super.get(keyOf(key));
	}

	@Override
	public boolean containsKey(Object key) {
		return super.containsKey(keyOf(key));
	}

	private Object keyOf(Object key) {
		// An exact key, or any non-String key, is used as is; otherwise "id" finds the column
		// named "ID" through the schema's case-insensitive index, and that stored name becomes the
		// key.
		if (key instanceof String && !super.containsKey(key)) {
			Column c = schema.findField((String) key);
			if (c != null) {
				return c.getName();
			}
		}
		return key;
	}

	public Object getValue(String name) {
		return get(name);
	}

	public Schema getSchema() {
		return schema;
	}

	/**
	 * 普通的 Map 副本，键为列标签。
	 */
	public Map<String, Object> toMap() {
		// The copy has no case-insensitive lookup and no schema.
		return new LinkedHashMap<String, Object>(this);
	}
}
