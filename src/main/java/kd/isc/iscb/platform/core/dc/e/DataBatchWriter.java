/*
 * Batch writer for both kinds of target, with 500 rows per batch by default. A table target writes
 * row by row through DataRowWriter, inside one transaction when the connection supports it. An
 * entity target goes to the batch business action with a shared proxy user, like BizBatchWriter.
 * setFailed is the marking BatchBuffer uses for a batch that failed as a whole.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.meta.DataCopyConsumer;
import kd.isc.iscb.platform.core.dc.meta.MetaUtil;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * Batch mode: table rows are written in one transaction per batch; entity rows go to the target
 * system's batch action.
 */
public class DataBatchWriter extends BatchBuffer {

	public DataBatchWriter(DataCopyConsumer param) {
		super(param, 500);
	}

	/**
	 * Every row of the batch gets FAILED and the same cascade message.
	 */
	public static void setFailed(List<Map<String, Object>> batch, Throwable e) {
		String message = StringUtil.getCascadeMessage(e);
		for (Map<String, Object> row : batch) {
			row.put("$action", SaveDataType.FAILED);
			row.put("$error_message", message);
		}
	}

	@Override
	protected void writeBatch(List<Map<String, Object>> batch) {
		if (param.targetIsTable()) {
			writeTable(batch);
		} else {
			writeEntity(batch);
		}
	}

	private void writeTable(List<Map<String, Object>> batch) {
		ConnectionWrapper cn = param.getTargetConnection();
		// Threads share the target connection, so batches from different threads are written one
		// after another.
		synchronized (cn) {
			// The connection's auto-commit mode is saved and restored, so the change does not
			// outlive the batch.
			boolean auto = cn.getAutoCommit();
			if (cn.supportsTransaction()) {
				cn.setAutoCommit(false);
			}
			try {
				for (Map<String, Object> row : batch) {
					DataRowWriter.writeRow(param, cn, row);
				}
				// On a connection without transactions, the rows written before a failure stay
				// written.
				if (cn.supportsTransaction()) {
					cn.commit();
				}
			} catch (RuntimeException e) {
				// After rolling back, the error goes up, and BatchBuffer.flush then marks every
				// row of the batch failed.
				if (cn.supportsTransaction()) {
					cn.rollback();
				}
				throw e;
			} finally {
				if (cn.supportsTransaction()) {
					cn.setAutoCommit(auto);
				}
			}
		}
	}

	private void writeEntity(List<Map<String, Object>> batch) {
		ConnectionWrapper cn = param.getTargetConnection();
		String entity = param.getTargetSchema().getString("full_name");
		// All rows must share one proxy user; mixed users throw before anything is sent.
		String proxyUser = BizBatchWriter.getProxyUser(param, batch);
		List<Response> responses = cn.getFactory().doBatchBizAction(cn, entity, batch, MetaUtil.getPrimaryKey(param.getTargetSchema()),
				param.getTargetJudgeFields(), getAction(param.getTargetActions()), param.getTargetActionParams(),
				proxyUser);
		BizBatchWriter.applyResponses(batch, responses);
	}
}
