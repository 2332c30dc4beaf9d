/*
 * Runs one queued execution, found by id, on a job engine thread. A run without pushed data goes
 * straight to doRun. A run with pushed data first takes a lock named after that data. When the
 * lock is held elsewhere, the run is marked waiting and its job is submitted again for RETRY_DELAY
 * later, keeping its first flag. Claiming the run through DataCopyTaskState.setStarting keeps one
 * execution from running twice.
 */
package kd.isc.iscb.platform.core.dc;

import java.sql.Timestamp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.dc.e.DataCopyParam;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

/**
 * Runs one execution on the job engine's thread. Runs of the same pushed data wait for each
 * other: the later one is queued again for a little later.
 */
public class DataCopyThread {

	/**
	 * Milliseconds before a run that found its pushed data locked is tried again.
	 */
	private static final long RETRY_DELAY = 5000L;

	private final long executionId;
	/**
	 * Passed to DataCopyTaskState.setStarting; a requeued job keeps the value it had.
	 */
	private final boolean first;

	public DataCopyThread(long executionId, boolean first) {
		this.executionId = executionId;
		this.first = first;
	}

	public void run() {
		DynamicObject execution = BusinessDataServiceHelper.loadSingle(executionId, "isc_data_copy_execution");
		String pushed = D.s(execution.get("pushed_data_tag"));
		if (pushed == null) {
			doRun(execution);
			return;
		}
		// The lock key is derived from the pushed data itself, so runs of equal data wait for each
		// other; the lock is released when the block ends, after the run.
		try (DLock lock = DLock.create(DataCopyParam.getPushedDataLock(Json.toObject(pushed))).fastMode()) {
			// tryLock does not wait; a busy lock sends the run back to the queue instead.
			if (lock.tryLock()) {
				doRun(execution);
			} else if (DataCopyTaskState.setWaiting(executionId, execution.getString("state"))) {
				JobEngine.submit(new DataCopyJob(execution.getString("number"), true, executionId, first,
						D.l(execution.get("job_mutex_id")), DataCopyTask.getPriority(execution)), nextScheduleTime());
			}
		}
	}

	/**
	 * A run that cannot start (already done or cancelled) is left as it is. Row and run errors
	 * are recorded on the execution, not thrown to the job engine.
	 */
	private void doRun(DynamicObject execution) {
		if (!DataCopyTaskState.setStarting(executionId, execution.getString("state"), first)) {
			return;
		}
		try {
			// Loaded again after the claim so the run sees the state just set.
			DataCopyTask.run(BusinessDataServiceHelper.loadSingle(executionId, "isc_data_copy_execution"));
		} catch (Throwable e) {
			// DataCopyTask.run has already recorded the error on the execution; here it is only
			// logged.
			logger.warn("data copy execution failed: " + execution.getString("number"), e);
		}
	}

	/**
	 * Logs an error of the whole execution (with the row it concerns, when known).
	 */
	public static void saveError(Throwable e, long executionId, java.util.Map<String, Object> src) {
		DataCopyTask.insertLog(executionId, e, src, null, null);
	}

	/**
	 * Now plus RETRY_DELAY, i.e. five seconds from the call.
	 */
	public static Timestamp nextScheduleTime() {
		return new Timestamp(System.currentTimeMillis() + RETRY_DELAY);
	}

	private static Log logger = LogFactory.getLog(DataCopyThread.class);
}
