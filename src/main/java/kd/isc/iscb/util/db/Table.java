/*
 * Loads a table's structure from JDBC DatabaseMetaData in the connection's current catalog and
 * schema. The constructor first resolves the table name to the spelling the database stores, then
 * reads the table remark, the set of primary-key columns and every column. Each column passes
 * through Schema.add, so lookups, bindings and the primary key name are set up as columns arrive.
 * Column names are lower-cased for lookups, while the stored spelling is kept as the real name and
 * used in SQL.
 */
package kd.isc.iscb.util.db;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 按JDBC元数据读出的表结构：列（名称小写、实际名称为库中所存）、主键与备注。
 * quote 为SQL中包住表名、列名的字符，空格表示不加引号。
 */
public class Table extends Schema {

	private String remark;

	private String quotedName;

	public Table(Connection cn, String tableName, char quote) {
		// getName keeps the name the caller gave, while getQuotedName below uses the resolved
		// spelling.
		super(tableName, quote);
		try {
			DatabaseMetaData md = cn.getMetaData();
			String catalog = cn.getCatalog();
			String schema = cn.getSchema();
			// The resolved spelling is used for all later metadata calls.
			String name = resolve(md, catalog, schema, tableName);
			quotedName = quote(name, quote);
			try (ResultSet rs = md.getTables(catalog, schema, name, null)) {
				if (rs.next()) {
					// Only the first matching table's remark is kept; none leaves the remark null.
					remark = rs.getString("REMARKS");
				}
			}
			// Holds the stored spellings, the same form getColumns reports in COLUMN_NAME, so
			// contains compares like with like.
			Set<String> keys = new HashSet<String>();
			try (ResultSet rs = md.getPrimaryKeys(catalog, schema, name)) {
				while (rs.next()) {
					keys.add(rs.getString("COLUMN_NAME"));
				}
			}
			try (ResultSet rs = md.getColumns(catalog, schema, name, null)) {
				while (rs.next()) {
					String column = rs.getString("COLUMN_NAME");
					// A stored column USER_ID becomes a column named user_id that keeps USER_ID as
					// real name and binding, and is a primary key when USER_ID was among the keys.
					add(new Column(column.toLowerCase(), column, rs.getInt("DATA_TYPE"),
							rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls, keys.contains(column),
							rs.getString("REMARKS"), quote));
				}
			}
		} catch (SQLException e) {
			// Metadata failures leave as runtime exceptions through D.e.
			throw D.e(e);
		}
	}

	/**
	 * 表名先按原样找，找不到再按数据库存放标识符的大小写找。
	 */
	private static String resolve(DatabaseMetaData md, String catalog, String schema, String tableName) throws SQLException {
		// On a database that stores upper case, t_user is tried as given and then as T_USER; where
		// lower case is stored, the second try repeats the lower-cased name.
		String[] names = { tableName, md.storesUpperCaseIdentifiers() ? tableName.toUpperCase() : tableName.toLowerCase() };
		for (String name : names) {
			try (ResultSet rs = md.getTables(catalog, schema, name, null)) {
				if (rs.next()) {
					return name;
				}
			}
		}
		// When neither spelling matches, a business exception with a localized message naming the
		// table is thrown.
		throw new IscBizException(String.format(ResManager.loadKDString("数据库中没有表“%s”。", "Table_0",
				"isc-iscb-platform-core", new Object[0]), tableName));
	}

	/**
	 * 按库中所存的表名加引号。
	 */
	@Override
	public String getQuotedName() {
		return quotedName;
	}

	public String getRemark() {
		return remark;
	}
}
