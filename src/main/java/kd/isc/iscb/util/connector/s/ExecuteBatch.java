/*
 * Exposes a batch statement to scripts. It reuses ExecuteUpdate's helpers to turn each row into a
 * parameter list and to pick the SQL types, then hands the batch to DbUtil.executeBatch.
 */
package kd.isc.iscb.util.connector.s;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.script.ScriptContext;

import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * Script function executeBatch(cn, sql, rows[, types]): runs one statement for each row of
 * parameters and gives the counts of changed rows. Without types they follow the first row.
 */
public class ExecuteBatch implements NativeFunction {

	@Override
	public String name() {
		return "executeBatch";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		Connection cn = (Connection) args[0];
		List<Object> rows = ExecuteUpdate.list(args, 2);
		List<List<Object>> batch = new ArrayList<>(rows.size());
		for (Object row : rows) {
			batch.add(ExecuteUpdate.asList(row));
		}
		// Inferred types come from the first row only: rows [[1, "a"], [2, "b"]] give INTEGER and
		// VARCHAR, a null in that row gives VARCHAR, and no rows give no types.
		List<Object> first = batch.isEmpty() ? Collections.emptyList() : batch.get(0);
		return DbUtil.executeBatch(cn, D.s(args[1]), batch, ExecuteUpdate.types(args, 3, first));
	}
}
