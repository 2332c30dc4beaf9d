/*
 * Script function that takes a route, SQL text and an optional list of parameters (a third
 * argument that is not a List is ignored). It runs the query on a connection that TX opens for
 * that route, and returns each result row converted to a map.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.db.tx.TX;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * query_data_set(route, sql[, params]): rows of a query on this platform's database.
 */
public class QueryDataSet implements NativeFunction {

	@Override
	public String name() {
		return "query_data_set";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		String route = D.s(args[0]);
		String sql = D.s(args[1]);
		List<?> params = args.length > 2 && args[2] instanceof List ? (List<?>) args[2] : Collections.emptyList();
		Connection cn = TX.getConnection(route, true);
		try {
			List<DataRow> rows = DbUtil.executeList(cn, sql, params, null);
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(rows.size());
			for (DataRow row : rows) {
				list.add(row.toMap());
			}
			return list;
		} finally {
			// Closed in finally, so the connection is released even when the query or the
			// conversion fails.
			DbUtil.close(cn);
		}
	}
}
