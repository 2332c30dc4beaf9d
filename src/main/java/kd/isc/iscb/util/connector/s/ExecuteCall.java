/*
 * Runs a stored procedure call for scripts. The parameters and types come from ExecuteUpdate's
 * helpers and are bound by position, and the first result is read into row maps or returned as an
 * update count.
 */
package kd.isc.iscb.util.connector.s;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * Script function executeCall(cn, sql[, params[, types]]): calls a stored procedure, e.g.
 * "{call p(?, ?)}". Gives the rows of its first result, else the count of changed rows.
 */
public class ExecuteCall implements NativeFunction {

	@Override
	public String name() {
		return "executeCall";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		Connection cn = (Connection) args[0];
		List<Object> params = ExecuteUpdate.list(args, 2);
		// Given types must number at least as many as the parameters, since each type is read by
		// its position.
		List<Integer> types = ExecuteUpdate.types(args, 3, params);
		try (CallableStatement st = cn.prepareCall(D.s(args[1]))) {
			for (int i = 0; i < params.size(); i++) {
				Object v = params.get(i);
				if (v == null) {
					// A null goes through setNull with that parameter's SQL type rather than
					// through setObject.
					st.setNull(i + 1, types.get(i));
				} else {
					st.setObject(i + 1, v, types.get(i));
				}
			}
			// execute returns false when the first result is an update count rather than a result
			// set; later results are not read.
			if (!st.execute()) {
				return st.getUpdateCount();
			}
			try (ResultSet rs = st.getResultSet()) {
				return rows(rs);
			}
		} catch (SQLException e) {
			throw D.e(e);
		}
	}

	private static List<Map<String, Object>> rows(ResultSet rs) throws SQLException {
		ResultSetMetaData md = rs.getMetaData();
		List<Map<String, Object>> rows = new ArrayList<>();
		while (rs.next()) {
			Map<String, Object> row = new LinkedHashMap<>();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				// Column labels key each row in column order; a repeated label keeps the later
				// column's value.
				row.put(md.getColumnLabel(i), rs.getObject(i));
			}
			rows.add(row);
		}
		return rows;
	}
}
