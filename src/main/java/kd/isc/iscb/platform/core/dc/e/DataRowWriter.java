/*
 * Writes rows into the target in one of two ways. When the connection wrapper is itself a
 * java.sql.Connection, it uses plain JDBC; otherwise it uses the connection factory's data action.
 * When rollback on error is set and the connection supports transactions, write opens a
 * transaction on the first row, and commit or rollback later closes it and turns auto-commit back
 * on. All three methods lock the target connection, so the inTransaction flag is only read or
 * changed under that lock.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.sql.Connection;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.meta.DataCopyConsumer;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.TableAction;
import kd.isc.iscb.util.connector.TableUtil;

/**
 * Writes each row into the target table: inserted, or updated when a row with the same candidate
 * keys exists. With rollback on error all rows share one transaction, committed at the end.
 */
public class DataRowWriter extends AbstractWriter {

	/**
	 * True from the write that turned auto-commit off until the next commit or rollback, so later
	 * writes do not start the transaction again.
	 */
	private boolean inTransaction;

	public DataRowWriter(DataCopyConsumer param) {
		super(param);
	}

	@Override
	public void write(Map<String, Object> data) {
		ConnectionWrapper cn = param.getTargetConnection();
		synchronized (cn) {
			// Only the first row after each commit or rollback turns auto-commit off; later rows
			// join the open transaction.
			if (param.isRollbackOnError() && cn.supportsTransaction() && !inTransaction) {
				cn.setAutoCommit(false);
				inTransaction = true;
			}
			writeRow(param, cn, data);
		}
	}

	/**
	 * The first target action (_SAVE, _INSERT, _UPDATE or _DELETE; _SAVE when none is set) is
	 * done on the table through the connection's own database, or through the target system.
	 */
	static void writeRow(DataCopyConsumer param, ConnectionWrapper cn, Map<String, Object> data) {
		Response r;
		if (cn instanceof Connection) {
			r = TableUtil.doAction((Connection) cn, data, param.getTargetTable(), param.getTargetEntryTables(),
					param.getTargetJudgeFields(), getTableAction(param));
		} else {
			r = cn.getFactory().doDataAction(cn, data, param.getTargetTable(), param.getTargetEntryTables(),
					param.getTargetJudgeFields(), param.getTargetActions());
		}
		applyResponse(data, r);
	}

	private static TableAction getTableAction(DataCopyConsumer param) {
		// The action text is matched against the enum names both as given and with a leading
		// underscore, so "insert" and "_INSERT" both give _INSERT; a name that matches nothing
		// falls back to _SAVE.
		String action = getAction(param.getTargetActions()).toUpperCase();
		for (TableAction a : TableAction.values()) {
			if (a.name().equals(action) || a.name().equals("_" + action)) {
				return a;
			}
		}
		return TableAction._SAVE;
	}

	@Override
	public void commit() {
		ConnectionWrapper cn = param.getTargetConnection();
		synchronized (cn) {
			if (inTransaction) {
				cn.commit();
				// Auto-commit is switched back on so the next write starts a new transaction
				// instead of joining a finished one.
				cn.setAutoCommit(true);
				inTransaction = false;
			}
		}
	}

	/**
	 * True when the rows written so far were undone.
	 */
	@Override
	public boolean rollback(Throwable error) {
		ConnectionWrapper cn = param.getTargetConnection();
		synchronized (cn) {
			if (inTransaction) {
				cn.rollback();
				cn.setAutoCommit(true);
				inTransaction = false;
				return true;
			}
			return false;
		}
	}
}
