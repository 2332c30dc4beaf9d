/*
 * Runs one parameterized statement for scripts and, in the committing form, commits the connection
 * after it. Its static helpers are shared with ExecuteBatch and ExecuteCall: list and asList turn
 * a script argument into a parameter list, and types takes the given SQL types or infers them from
 * the values through typeOf.
 */
package kd.isc.iscb.util.connector.s;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.script.ScriptContext;

import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * Script function executeUpdate(cn, sql[, params[, types]]): runs one statement with ? parameters
 * on a connection and gives the number of rows changed. Without types they follow the values.
 * With commit set the connection is committed after the statement.
 */
public class ExecuteUpdate implements NativeFunction {

	/**
	 * When true, call commits after the statement, and a failed commit is rethrown through D.e.
	 */
	private final boolean commit;

	public ExecuteUpdate(boolean commit) {
		this.commit = commit;
	}

	@Override
	public String name() {
		return "executeUpdate";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		Connection cn = (Connection) args[0];
		List<Object> params = list(args, 2);
		int count = DbUtil.executeUpdate(cn, D.s(args[1]), params, types(args, 3, params));
		if (commit) {
			try {
				cn.commit();
			} catch (SQLException e) {
				throw D.e(e);
			}
		}
		return count;
	}

	/**
	 * The argument at index as a list; empty when absent.
	 */
	static List<Object> list(Object[] args, int index) {
		return asList(args.length > index ? args[index] : null);
	}

	/**
	 * A list or an array as a list; empty for null.
	 */
	@SuppressWarnings("unchecked")
	static List<Object> asList(Object v) {
		if (v == null) {
			return Collections.emptyList();
		}
		if (v instanceof Object[]) {
			return Arrays.asList((Object[]) v);
		}
		// Any other non-null value must already be a List, or the cast fails.
		return (List<Object>) v;
	}

	/**
	 * The SQL types given at index, else those that fit the values.
	 */
	static List<Integer> types(Object[] args, int index, List<Object> values) {
		List<Object> given = list(args, index);
		List<Integer> types = new ArrayList<>(values.size());
		// Given types replace inference entirely, and each one is converted with D.i.
		if (!given.isEmpty()) {
			for (Object t : given) {
				types.add(D.i(t));
			}
			return types;
		}
		for (Object v : values) {
			types.add(typeOf(v));
		}
		return types;
	}

	static int typeOf(Object v) {
		// E.g. params [5, 5L, 2.5, "x"] give INTEGER, BIGINT, DECIMAL and VARCHAR; null and any
		// unlisted type fall back to VARCHAR.
		if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
			return Types.INTEGER;
		}
		if (v instanceof Long) {
			return Types.BIGINT;
		}
		if (v instanceof BigDecimal || v instanceof Double || v instanceof Float) {
			return Types.DECIMAL;
		}
		if (v instanceof Boolean) {
			return Types.BOOLEAN;
		}
		// java.util.Date covers its java.sql subclasses too, so all of them map to TIMESTAMP.
		if (v instanceof Date) {
			return Types.TIMESTAMP;
		}
		if (v instanceof byte[]) {
			return Types.VARBINARY;
		}
		return Types.VARCHAR;
	}
}
