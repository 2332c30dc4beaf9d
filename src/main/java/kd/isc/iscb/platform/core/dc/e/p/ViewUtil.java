/*
 * Handles a view integration object, whose definition is the SQL text kept in full_name. getSQL
 * checks and trims that text. getSchema wraps the SQL in a subquery that the connection limits to
 * one row, and takes the column schema from that row. getProperties reads column metadata directly
 * from a JDBC query, and getViewInfo builds the name, properties, events and actions map for the
 * object.
 */
package kd.isc.iscb.platform.core.dc.e.p;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.Schema;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataTypes;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;

/**
 * Integration objects of type VIEW: a SELECT statement (held in full_name) read like a table.
 */
public class ViewUtil {

	public static String getSQL(DynamicObject meta) {
		String sql = D.s(meta.get("full_name"));
		// A missing full_name raises a business error that names the view's number.
		if (sql == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("视图（%s）没有定义SQL。", "ViewUtil_0",
					"isc-iscb-platform-core", new Object[0]), meta.getString("number")));
		}
		return sql.trim();
	}

	/**
	 * The columns of the view, as its first row shows them.
	 */
	public static Schema getSchema(DynamicObject meta, ConnectionWrapper cn) {
		// Wrapping the SQL in a subquery lets the connection's topSQL limit any SELECT to one row.
		String sql = cn.topSQL("SELECT * FROM (" + getSQL(meta) + ") ISC_SOURCE_VIEW", 1);
		ObjectReader<DataRow> reader = cn.executeQuery(sql, Collections.emptyList(), Collections.<Integer> emptyList());
		try {
			DataRow row = reader.read();
			// A view with no rows cannot show its columns this way, so it fails with an error.
			if (row == null) {
				throw new IscBizException(String.format(ResManager.loadKDString("视图（%s）没有数据，无法确定其字段。", "ViewUtil_1",
						"isc-iscb-platform-core", new Object[0]), meta.getString("number")));
			}
			return row.getSchema();
		} finally {
			// Closed in finally, so the reader is released whether or not a row came back.
			reader.close();
		}
	}

	/**
	 * Columns of a query as integration object properties (name, label, data_type ...).
	 */
	public static List<Map<String, Object>> getProperties(Connection impl, String sql) {
		// The statement is executed in full, but only its result metadata is read.
		try (PreparedStatement ps = impl.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
			ResultSetMetaData md = rs.getMetaData();
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(md.getColumnCount());
			for (int i = 1; i <= md.getColumnCount(); i++) {
				Map<String, Object> item = new LinkedHashMap<String, Object>();
				// The name is the column label in lower case and the label keeps the original
				// text, e.g. ORDER_NO gives name order_no.
				item.put("name", md.getColumnLabel(i).toLowerCase());
				item.put("label", md.getColumnLabel(i));
				item.put("data_type", String.valueOf(DataTypes.forSqlType(md.getColumnType(i))));
				// No column is marked as a primary key, and a column counts as nullable unless the
				// driver reports columnNoNulls, so unknown nullability also counts as nullable.
				item.put("is_primary_key", false);
				item.put("is_nullable", md.isNullable(i) != ResultSetMetaData.columnNoNulls);
				list.add(item);
			}
			return list;
		} catch (SQLException e) {
			throw D.e(e);
		}
	}

	public static Map<String, Object> getViewInfo(ConnectionWrapper cn, DynamicObject meta) {
		Map<String, Object> info = new LinkedHashMap<String, Object>();
		info.put("name", meta.getString("number"));
		info.put("properties", cn.getProperties(getSQL(meta)));
		// Views are given no events and no actions.
		info.put("events", Collections.emptyList());
		info.put("actions", Collections.emptyList());
		return info;
	}
}
