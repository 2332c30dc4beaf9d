/*
 * Adds to each source row the referenced row from every configured foreign-key table. For each
 * alias, the value of the referencing field is looked up by primary key with a one-parameter
 * SELECT on the source connection. The result is stored in the row under the alias: a column map,
 * an "$error" map when no row matches, or null when the referencing value is null.
 */
package kd.isc.iscb.platform.core.dc.e.s;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.e.DataCopyDebugger;
import kd.isc.iscb.platform.core.dc.e.DataCopyParam;
import kd.isc.iscb.platform.core.dc.e.SQLUtil;
import kd.isc.iscb.platform.core.dc.meta.DataCopyProvider;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.Schema;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.StringUtil;

public class RefTableDataDecorator implements SourceDataDecorator {

	@Override
	public void registerLine(DataCopyParam dataCopyParam) {
		DataCopyDebugger.registerLine(dataCopyParam, "ref_table_read", ResManager.loadKDString("外键表读取", "RefTableDataDecorator_1", "isc-iscb-platform-core"));
	}

	@Override
	public void decorate(Map<String, Object> data, DataCopyProvider param) {
		// Passes the row to the debugger under the "ref_table_read" key that registerLine
		// registers.
		DataCopyDebugger.trap(param, "ref_table_read", data, null);
		for (Map.Entry<String, Pair<Schema, String>> e : param.getSourceRefTables().entrySet()) {
			Map<String, Object> row = null;
			String ref_field = e.getValue().getValue();
			Object ref = data.get(ref_field);
			if (ref != null) {
				Schema schema = e.getValue().getKey();
				// generateSelect runs before the primary-key column is read on the next line, so a
				// table without a primary key fails there with a specific message instead.
				String sql = generateSelect(e, param);

				Column pk = schema.getField(schema.getPrimaryKeyName());
				ConnectionWrapper cn = param.getSourceConnection();
				// The reference value is converted by the key column's toSqlParam and bound with
				// that column's SQL type.
				List<Object> params = Collections.singletonList(pk.toSqlParam(ref));
				List<Integer> types = Collections.singletonList(pk.getSqlType());
				ObjectReader<DataRow> reader = cn.executeQuery(sql, params, types);
				row = readRow(reader, ref, schema.getName());
			}
			// Map.put returns the earlier value, so a non-null one means the alias clashes with an
			// existing source attribute. An earlier null value is silently overwritten.
			Object old = data.put(e.getKey(), row);
			if (old != null) {
				throw new IscBizException(String.format(ResManager.loadKDString("源数据属性名（%s）重复。", "RefTableDataDecorator_6", "isc-iscb-platform-core"), e.getKey()));
			}
		}
	}

	/**
	 * Reads only the first row, and closes the reader in finally even if reading fails.
	 */
	private Map<String, Object> readRow(ObjectReader<DataRow> reader, Object id, String table) {
		try {
			DataRow row = reader.read();
			if (row != null) {
				return row.toMap();
			}
			Map<String, Object> map = new HashMap<>();
			map.put("$error", String.format(ResManager.loadKDString("脏数据，ID（%1$s）在表（%2$s）中不存在。", "RefTableDataDecorator_7", "isc-iscb-platform-core"), id, table));
			return map;
		} finally {
			reader.close();
		}
	}

	/**
	 * Builds SQL of the form "SELECT f1,f2 FROM <quoted table> WHERE <pk binding>=?". The fields
	 * come from SQLUtil and are checked against the configured relations before any SQL is built.
	 */
	private String generateSelect(Map.Entry<String, Pair<Schema, String>> e, DataCopyProvider param) {
		Schema table = e.getValue().getKey();
		String aliasKey = e.getKey();
		Set<String> fields = SQLUtil.getSelectedFields(table, aliasKey, param);

		SQLUtil.checkRelations(param, fields, aliasKey, "ref_table", ResManager.loadKDString("外键", "RefTableDataDecorator_5", "isc-iscb-platform-core"));

		StringBuilder sql = new StringBuilder();
		sql.append("SELECT ");
		sql.append(StringUtil.join(fields, ","));
		sql.append(" FROM ").append(table.getQuotedName());
		String pk = table.getPrimaryKeyName();
		if (pk == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("当前所引用的外键表（别名：%s）无主键，请检查该集成对象（数据表/视图）是否有勾选主键。", "RefTableDataDecorator_10", "isc-iscb-platform-core"), aliasKey));
		}
		sql.append(" WHERE ").append(table.getField(pk).getBinding()).append("=?");
		return sql.toString();
	}
}
