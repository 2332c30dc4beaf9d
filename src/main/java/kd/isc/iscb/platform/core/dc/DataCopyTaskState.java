/*
 * Keeps rows of T_ISC_DATA_COPY_EXECUTION in step with a data copy run. An instance is a heartbeat
 * bound to one DataCopyRunner: while the runner runs, it writes counters, a projected end time and
 * this host into the row, then resubmits itself. This refresh is how DataCopyTaskMonitor tells
 * live R rows from stale ones. The static methods move a row to R, W or C only if it still holds
 * the expected state, and report whether exactly one row changed; setFailed sets F
 * unconditionally.
 */
package kd.isc.iscb.platform.core.dc;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.db.tx.TX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.dc.e.DataCopyRunner;
import kd.isc.iscb.platform.core.task.DaemonTask;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.task.TaskManager;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.io.Counter;

/**
 * 更新任务执行状态
 * <br>
 * 
 *
 */
public final class DataCopyTaskState implements DaemonTask {

	/**
	 * Delay passed to ScheduleManager.submit between heartbeats.
	 */
	protected static final int INTERVAL = 5;

	private DataCopyRunner runner;

	/**
	 * A random UUID gives each heartbeat instance its own task id.
	 */
	private String id = UUID.randomUUID().toString();

	@Override
	public String getId() {
		return id;
	}

	public DataCopyTaskState(DataCopyRunner runner) {
		this.runner = runner;
	}

	@Override
	public void run() {
		// Once the runner stops no resubmit happens, so the heartbeat ends by itself.
		if (runner.isRunning()) {
			refreshModifiedTime();
			ScheduleManager.submit(this, INTERVAL);
		}
	}

	private boolean refreshModifiedTime() {
		Counter c = runner.getParam().getCounter();
		// With no counter yet there is nothing to write. run still resubmits, so the next beat
		// tries again.
		if (c == null) {
			return false;
		}
		Connection cn = null;
		try {
			Timestamp now = new Timestamp(System.currentTimeMillis());
			Timestamp endTime = forcastEndTime(c);

			String sql = "UPDATE T_ISC_DATA_COPY_EXECUTION SET fmodifytime=?, fend_time=?, ftotal_count=?, fsuccess_count=?, ffailed_count=?, fignored_count=?, " + 
					"fprepare_time=?, fread_time=?, fconvert_time=?, fload_time=?, fread_bytes=" + c.getReadBytes() + ",fload_bytes=" + c.getLoadBytes() +
					", fthread_count=?, fbatch_size=?, fhost=?, fexec_time=? WHERE fstate='R' and fid=" + runner.getParam().getExecutionId();
			// Clamped at zero in case the counter's start time lies ahead of the clock.
			long execTime = Math.max(System.currentTimeMillis() - c.getStartTime(), 0L);

			List<Object> values = Arrays.asList(new Object[]{now, endTime, c.getTotalCount(), c.getSuccessCount(), c.getFailedCount(), c.getIgnoredCount(), 
					c.getPrepareTime(), c.getReadTime(), c.getConvertTime(), c.getLoadTime(), c.getThreadCount(), c.getBatchSize(), TaskManager.getInstanceId(), execTime});
			List<Integer> types = Arrays.asList(new Integer[]{Types.TIMESTAMP, Types.TIMESTAMP, Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.INTEGER, 
					Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.VARCHAR, Types.INTEGER});

			cn = TX.getConnection("ISCB", false);
			return DbUtil.executeUpdate(cn, sql, values, types) == 1;
		} catch (Throwable e) {
			logger.warn("failed to update dc state.", e);
			return true;
		} finally {
			DbUtil.close(cn, true);
		}
	}

	/**
	 * R returns true at once without touching the row, and S, X and P are refused. Any other state
	 * is claimed by moving the row to R only if it still holds that state. Example: two nodes
	 * start the same C row; the first update matches one row and returns true, the second matches
	 * none and returns false.
	 */
	public static boolean setStarting(long executionId, String state, boolean first) {
		if ("R".equals(state)) {
			return true;
		}
		if ("S".equals(state) || "X".equals(state) || "P".equals(state)) {
			return false;
		}
		
		boolean updated = updateExecution(executionId, state);
		// On a rerun (first false), after a successful claim, this execution's exec log rows in F
		// are switched to G.
		if (updated && !first) {
			updateExecLog(executionId);
		}
		
		return updated;
	}

	private static void updateExecLog(long executionId) {
		Connection cn = null;
		try {
			cn = TX.getConnection("ISCB", false);
			String sql = "UPDATE t_isc_data_copy_exec_log SET fstate='G' WHERE fdata_copy_execution=? AND fstate='F'";
			DbUtil.executeUpdate(cn, sql, Collections.singletonList(executionId), Collections.singletonList(Types.BIGINT));
		} finally {
			DbUtil.close(cn, true);
		}
	}	

	private static boolean updateExecution(long executionId, String state) {
		Connection cn = null;
		try {
			cn = TX.getConnection("ISCB", false);
			Timestamp now = new Timestamp(System.currentTimeMillis());

			// Resets counters for the new run (total -1, the others 0), increments fexecute_count
			// and stamps start time, host and the request's trace id.
			String sql = "UPDATE T_ISC_DATA_COPY_EXECUTION SET fmodifytime=?, fstart_time=?, fhost=?, fend_time=null, fstate='R', " + 
					"ftotal_count=-1, fsuccess_count=0, ffailed_count=0,  fignored_count=0,fthread_count=0, fexecute_count = fexecute_count + 1, " + 
					" ftrace_id = ? WHERE fid= ? and fstate = ? ";
			List<Object> values = Arrays.asList(new Object[]{now, now, TaskManager.getInstanceId(), RequestContext.get().getTraceId(), executionId, state});
			List<Integer> types = Arrays.asList(new Integer[]{Types.TIMESTAMP, Types.TIMESTAMP, Types.VARCHAR, Types.VARCHAR, Types.BIGINT, Types.VARCHAR});

			return DbUtil.executeUpdate(cn, sql, values, types) == 1;
		} finally {
			DbUtil.close(cn, true);
		}
	}

	/**
	 * Same guarded pattern as updateExecution but moving to W, leaving start time and execution
	 * count untouched.
	 */
	static boolean setWaiting(long executionId, String state) {
		Connection cn = null;
		try {
			Timestamp now = new Timestamp(System.currentTimeMillis());

			String sql = "UPDATE T_ISC_DATA_COPY_EXECUTION SET fmodifytime=?, fhost=?, fend_time=null, fstate='W', ftotal_count=-1, fsuccess_count=0, ffailed_count=0, fignored_count=0,fthread_count=0 WHERE fstate = ? and fid= ?";
			List<Object> values = Arrays.asList(new Object[]{now, TaskManager.getInstanceId(), state, executionId});
			List<Integer> types = Arrays.asList(new Integer[]{Types.TIMESTAMP, Types.VARCHAR, Types.VARCHAR, Types.BIGINT});

			cn = TX.getConnection("ISCB", false);
			return DbUtil.executeUpdate(cn, sql, values, types) == 1;
		} finally {
			DbUtil.close(cn, true);
		}
	}

	/**
	 * Sets F whatever the current state; any exception is logged and false is returned.
	 */
	public static boolean setFailed(long executionId) {
		Connection cn = null;
		try {
			String sql = "UPDATE T_ISC_DATA_COPY_EXECUTION SET fmodifytime=? ,fstate='F' WHERE fid=" + executionId;
			List<Object> values = Collections.singletonList(new Timestamp(System.currentTimeMillis()));
			List<Integer> types = Collections.singletonList(Types.TIMESTAMP);

			cn = TX.getConnection("ISCB", false);
			DbUtil.executeUpdate(cn, sql, values, types);
			return true;
		} catch (Exception e) {
			logger.warn("保存失败状态失败：", e);
		} finally {
			DbUtil.close(cn, true);
		}

		return false;
	}

	static boolean restoreState(long executionId) {
		Connection cn = null;
		try {
			// Only an R row is reset to C, with start and end time cleared, host blanked and
			// totals set to -1. Returns whether such a row existed.
			String sql = "UPDATE T_ISC_DATA_COPY_EXECUTION SET fmodifytime=?,fstart_time=null, fhost=' ', fend_time=null, fstate='C', ftotal_count=-1, fsuccess_count=-1, ffailed_count=-1, fthread_count=0 WHERE fstate = 'R' and fid=" + executionId;
			cn = TX.getConnection("ISCB", false);
			Timestamp now = new Timestamp(System.currentTimeMillis());
			List<Object> values = Collections.singletonList(now);
			List<Integer> types = Collections.singletonList(Types.TIMESTAMP);
			return DbUtil.executeUpdate(cn, sql, values, types) == 1;
		} finally {
			DbUtil.close(cn, true);
		}
	}

	/**
	 * Scales elapsed time by total over processed rows, capped at 50 days. Example: 20,000 ms
	 * elapsed with 250 of 1,000 rows done gives 20,000*1000/250 = 80,000 ms after start. Returns
	 * null within the first 10 seconds or before any row is processed.
	 */
	public static Timestamp forcastEndTime(Counter counter) {
		long start = counter.getStartTime();
		long elapsed = System.currentTimeMillis() - counter.getStartTime();
		long total = counter.getTotalCount();
		long count = (long) counter.getFailedCount() + counter.getSuccessCount();
		if (elapsed > 10000L && count > 0) {
			long fifty_days = 50L * 24L * 3600_000L;
			long ts = start + Math.min(elapsed * total / count, fifty_days);
			return new Timestamp(ts);
		}
		return null;
	}

	private static Log logger = LogFactory.getLog(DataCopyTask.class);
}
