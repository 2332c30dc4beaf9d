/*
 * Shared JDBC behaviour for connection factories. create wraps the connection from openConnection
 * in a JdbcConnectionWrapper, and the other methods take that wrapper and either read JDBC
 * metadata or run SQL through it. Subclasses must supply openConnection. They may override the
 * quote character and the row-limit SQL, which default to a double quote and FETCH FIRST. SQL
 * errors are rethrown unchecked through D.e, and failures to open become CONNECTION_FAILURE.
 */
package kd.isc.iscb.platform.core.connector;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.connector.TableUtil;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Index;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * JDBC连接工厂的公共部分；各数据库类型只需给出打开连接的方式和方言差异（引号、取前N行）。
 */
public abstract class JdbcConnectionFactory implements ConnectionFactory {

	/**
	 * 按连接配置打开一个JDBC连接。
	 */
	protected abstract Connection openConnection(DynamicObject cfg) throws SQLException;

	@Override
	public ConnectionWrapper create(DynamicObject cfg) {
		try {
			return new JdbcConnectionWrapper(openConnection(cfg), this, cfg);
		} catch (SQLException e) {
			// Only SQLException is translated. The message carries the config's name and number
			// and the driver message.
			throw ConnectorError.CONNECTION_FAILURE.create(e, cfg.get("name"), cfg.get("number"), e.getMessage());
		}
	}

	@Override
	public void test(ConnectionWrapper cn) {
		try {
			// The cast means test only accepts wrappers created by a JDBC factory; any other
			// wrapper fails with ClassCastException. A false validity result becomes a business
			// exception.
			if (!((JdbcConnectionWrapper) cn).isValid(30)) {
				throw new IscBizException(ResManager.loadKDString("数据库连接不可用。", "JdbcConnectionFactory_0",
						"isc-iscb-platform-core", new Object[0]));
			}
		} catch (SQLException e) {
			throw D.e(e);
		}
	}

	public boolean supportsTransaction() {
		return true;
	}

	public char getQuot() {
		return '"';
	}

	/**
	 * limit为0时只取结构不取数据。
	 */
	public String topSQL(JdbcConnectionWrapper cn, String sql, int limit) {
		// For example, limit 10 on "SELECT a FROM t" gives "SELECT * FROM (SELECT a FROM t) T_TOP
		// FETCH FIRST 10 ROWS ONLY". Zero or a negative limit gives the WHERE 1=0 form, which
		// yields the columns but no rows.
		if (limit <= 0) {
			return "SELECT * FROM (" + sql + ") T_TOP WHERE 1=0";
		}
		return "SELECT * FROM (" + sql + ") T_TOP FETCH FIRST " + limit + " ROWS ONLY";
	}

	public Table getTable(JdbcConnectionWrapper cn, String tableName) {
		// Table reads its structure through the wrapper and quotes names with this factory's quote
		// character.
		return new Table(cn, tableName, getQuot());
	}

	public Map<String, Index> getIndexInfo(JdbcConnectionWrapper cn, String tableName) {
		Map<String, Index> indexes = new LinkedHashMap<String, Index>();
		try {
			DatabaseMetaData meta = cn.getMetaData();
			// Passing unique=false asks for all indexes. The driver returns one row per index
			// column. Rows are grouped by INDEX_NAME into a LinkedHashMap, so indexes keep the
			// driver's order and columns are added in row order. Rows with no index name or column
			// are skipped, such as JDBC table-statistics rows.
			ResultSet rs = meta.getIndexInfo(cn.getCatalog(), cn.getSchema(), tableName, false, false);
			try {
				while (rs.next()) {
					String name = rs.getString("INDEX_NAME");
					String column = rs.getString("COLUMN_NAME");
					if (name == null || column == null) {
						continue;
					}
					Index index = indexes.get(name);
					if (index == null) {
						// Uniqueness is read from the first row seen for each index.
						index = new Index(name, !rs.getBoolean("NON_UNIQUE"));
						indexes.put(name, index);
					}
					index.addColumn(column);
				}
			} finally {
				// Closed in finally, so a failure while reading still releases the result set
				// before the SQLException is rethrown.
				rs.close();
			}
		} catch (SQLException e) {
			throw D.e(e);
		}
		return indexes;
	}

	public Map<String, Object> getTableInfo(JdbcConnectionWrapper cn, String tableName) {
		// Every name-like key holds the table name, the type is always TABLE, and events and
		// actions are empty. properties follows the table's column order.
		Table table = getTable(cn, tableName);
		Map<String, Object> info = new HashMap<String, Object>();
		info.put("name", tableName);
		info.put("table_name", tableName);
		info.put("type", MetaType.TABLE.name());
		info.put("full_name", tableName);
		info.put("title", tableName);
		info.put("remark", table.getRemark());
		List<Map<String, Object>> properties = new ArrayList<Map<String, Object>>(table.getFieldCount());
		for (int i = 0; i < table.getFieldCount(); i++) {
			Column c = table.getField(i);
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("name", c.getName());
			item.put("label", c.getRealName());
			item.put("data_type", String.valueOf(c.getDataType()));
			item.put("is_primary_key", c.isPrimaryKey());
			item.put("is_nullable", c.isNullable());
			item.put("remark", c.getRemark());
			properties.add(item);
		}
		info.put("properties", properties);
		info.put("events", Collections.emptyList());
		info.put("actions", Collections.emptyList());
		return info;
	}

	/**
	 * 按判断字段在目标表中是否已有记录，把数据分成新增和更新两组。
	 */
	public void classify(JdbcConnectionWrapper cn, Table table, List<Map<String, Object>> rows, List<Column> judgeFields,
			List<Map<String, Object>> forInsert, List<Map<String, Object>> forUpdate) {
		// The query is built once and run once per row. For example, judge fields A and B give
		// "SELECT COUNT(1) FROM <quoted table> WHERE <binding A>=? AND <binding B>=?".
		StringBuilder sql = new StringBuilder("SELECT COUNT(1) FROM ").append(table.getQuotedName()).append(" WHERE ");
		List<Integer> types = new ArrayList<Integer>(judgeFields.size());
		for (int i = 0; i < judgeFields.size(); i++) {
			Column c = judgeFields.get(i);
			sql.append(i == 0 ? "" : " AND ").append(c.getBinding()).append("=?");
			types.add(c.getSqlType());
		}
		// Each row is one round trip. A count of one or more sends the row to forUpdate, otherwise
		// to forInsert. Input order is kept within each list, and the row maps themselves are
		// added, not copies.
		for (Map<String, Object> row : rows) {
			List<Object> values = new ArrayList<Object>(judgeFields.size());
			for (Column c : judgeFields) {
				values.add(c.toSqlParam(TableUtil.getValue(row, c)));
			}
			long count = D.l(DbUtil.executeScalar(cn, sql.toString(), values, types));
			(count > 0 ? forUpdate : forInsert).add(row);
		}
	}

	/**
	 * 元数据列表：连接可见的表和视图，都作为表（集成对象的VIEW类型是以SELECT语句定义的对象，不是数据库视图）。
	 */
	@Override
	public Map<String, MetaType> getMetaList(ConnectionWrapper cn) {
		Map<String, MetaType> list = new LinkedHashMap<String, MetaType>();
		JdbcConnectionWrapper jdbc = (JdbcConnectionWrapper) cn;
		try {
			// The pattern "%" matches every table and view in the wrapper's catalog and schema.
			// The LinkedHashMap keeps driver order, and a repeated name keeps a single entry.
			ResultSet rs = jdbc.getMetaData().getTables(jdbc.getCatalog(), jdbc.getSchema(), "%",
					new String[] { "TABLE", "VIEW" });
			try {
				while (rs.next()) {
					list.put(rs.getString("TABLE_NAME"), MetaType.TABLE);
				}
			} finally {
				rs.close();
			}
		} catch (SQLException e) {
			throw D.e(e);
		}
		return list;
	}
}
