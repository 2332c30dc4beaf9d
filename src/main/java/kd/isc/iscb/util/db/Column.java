/*
 * Describes one column of a table or result set; its package-private constructor is used by Table
 * and by the query row reader. The quoted binding is computed once from the real name, while the
 * data type is looked up from the SQL type code on every call, and toSqlParam uses that type to
 * prepare values for binding.
 */
package kd.isc.iscb.util.db;

import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.dt.DataTypes;

/**
 * 表或查询结果的一列：名称、数据库中的实际名称、java.sql.Types 类型、可空、主键、备注。
 */
public class Column {

	/**
	 * name is the key Schema and DataRow use for lookups; realName is the spelling the binding
	 * quotes.
	 */
	private final String name;
	private final String realName;
	private final int sqlType;
	private final boolean nullable;
	private final boolean primaryKey;
	private final String remark;
	/**
	 * Fixed at construction from realName: with quote ' ' it is realName itself, with '[' it is
	 * wrapped in brackets.
	 */
	private final String binding;

	Column(String name, String realName, int sqlType, boolean nullable, boolean primaryKey, String remark, char quote) {
		this.name = name;
		this.realName = realName;
		this.sqlType = sqlType;
		this.nullable = nullable;
		this.primaryKey = primaryKey;
		this.remark = remark;
		this.binding = Schema.quote(realName, quote);
	}

	public String getName() {
		return name;
	}

	public String getRealName() {
		return realName;
	}

	/**
	 * 写进SQL语句的列名（按需加引号）。
	 */
	public String getBinding() {
		return binding;
	}

	public int getSqlType() {
		return sqlType;
	}

	public DataType getDataType() {
		// Not cached: each call asks DataTypes again, so the column keeps only the int code.
		return DataTypes.forSqlType(sqlType);
	}

	public boolean isNullable() {
		return nullable;
	}

	public boolean isPrimaryKey() {
		return primaryKey;
	}

	public String getRemark() {
		return remark;
	}

	/**
	 * 把值转为本列类型的SQL参数值。
	 */
	public Object toSqlParam(Object value) {
		// Applies the same forSave conversion that DbUtil.bind uses for a typed parameter.
		return getDataType().forSave(value);
	}
}
