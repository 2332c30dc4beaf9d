/*
 * Keeps a background job's state in t_isc_job_inst and moves it between states with guarded SQL.
 * Each transition is an UPDATE or DELETE whose WHERE clause names the allowed previous states. A
 * row already moved by another server or thread is therefore left alone, and the affected row
 * count, turned into a boolean, tells the caller whether its change went through. All statements
 * go through the private update, row and list helpers, each of which opens and closes its own
 * connection, so no transition shares a transaction with another.
 */
package kd.isc.iscb.platform.core.job;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.isc.iscb.platform.core.task.TaskManager;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 后台作业的状态，以及t_isc_job_inst上的状态迁移。每个迁移都是带状态条件的UPDATE：
 * 只有处于允许的前一状态的作业才会被改变，返回值表示是否改变成功。
 * <pre>
 * CREATED/WAITING --setReady--> READY --setRunning--> RUNNING --> COMPLETE | FAILED | TERMINATED
 * CREATED/WAITING/READY --tryCancel--> TERMINATED ; FAILED --resetFailedJob--> READY
 * </pre>
 */
public enum JobState {

	CREATED, WAITING, READY, RUNNING, COMPLETE, FAILED, TERMINATED;

	/**
	 * Must list the same states as isWaiting; the cancel, force-ready, priority and drop
	 * statements rely on it.
	 */
	private static final String WAITING_STATES = "('CREATED','WAITING','READY')";
	/**
	 * Everything not in this list, RUNNING included, counts as still open for the owner queries
	 * below.
	 */
	private static final String CLOSED_STATES = "('COMPLETE','FAILED','TERMINATED')";

	public boolean isWaiting() {
		return this == CREATED || this == WAITING || this == READY;
	}

	/**
	 * Only a job not yet RUNNING can be cancelled this way; for a running or closed job the update
	 * matches no row and false is returned.
	 */
	public static boolean tryCancel(long jobId) {
		return update("UPDATE t_isc_job_inst SET fstate='TERMINATED', fremark=?, fmodified_time=? WHERE fid=? AND fstate IN "
				+ WAITING_STATES, ResManager.loadKDString("作业已取消。", "JobState_0", "isc-iscb-platform-core", new Object[0]), now(), jobId) > 0;
	}

	/**
	 * Only a CREATED job moves, and its scheduled time is not touched, unlike in the two-argument
	 * overload.
	 */
	static void setReady(long jobId) {
		update("UPDATE t_isc_job_inst SET fstate='READY', fmodified_time=? WHERE fid=? AND fstate='CREATED'", now(), jobId);
	}

	/**
	 * 把等待中的作业改为就绪并把计划时间提前到现在；force为true时已就绪的作业也会重新计时。
	 */
	static boolean setReady(long jobId, boolean force) {
		// With force false a job already READY is excluded, so its scheduled time is kept and
		// false is returned.
		String states = force ? WAITING_STATES : "('CREATED','WAITING')";
		return update("UPDATE t_isc_job_inst SET fstate='READY', fscheduled_time=?, fmodified_time=? WHERE fid=? AND fstate IN "
				+ states, now(), now(), jobId) > 0;
	}

	/**
	 * 运行中的作业在fhost中记下执行它的服务器实例，JobMonitor据此找出所在实例已停止的作业。
	 */
	static boolean setRunning(long jobId) {
		// The guard on READY makes this a claim: when two runners race for one job, only the one
		// whose update counts a row gets true. The previous remark and stack trace are cleared by
		// binding nulls.
		return update("UPDATE t_isc_job_inst SET fstate='RUNNING', fstarted_time=?, fhost=?, fremark=?, fremark_tag=?,"
				+ " fmodified_time=? WHERE fid=? AND fstate='READY'", now(), TaskManager.getInstanceId(),
				null, null, now(), jobId) > 0;
	}

	static void setComplete(long jobId, Job job) {
		// A job that has already left RUNNING, for example one terminated by setFailedOnRunning,
		// keeps its state; the summary is cut to 255 characters to fit fremark.
		update("UPDATE t_isc_job_inst SET fstate='COMPLETE', fremark=?, fmodified_time=? WHERE fid=? AND fstate='RUNNING'",
				StringUtil.trim(job.getJobSummary(), 255), now(), jobId);
	}

	/**
	 * 作业未能进入运行（例如无法还原）时置为失败。
	 */
	static void setFailed(long jobId, Throwable e) {
		// The short cascade message goes to fremark, and the full text from StringUtil.toString
		// goes to fremark_tag.
		update("UPDATE t_isc_job_inst SET fstate='FAILED', fremark=?, fremark_tag=?, fmodified_time=? WHERE fid=? AND fstate IN "
				+ WAITING_STATES, message(e), StringUtil.toString(e), now(), jobId);
	}

	/**
	 * 运行中的作业出错时置为失败；被取消的作业置为已终止。
	 */
	static boolean setFailedOnRunning(long jobId, Throwable e) {
		String state = e instanceof TaskCancelException ? TERMINATED.name() : FAILED.name();
		return update("UPDATE t_isc_job_inst SET fstate=?, fremark=?, fremark_tag=?, fmodified_time=? WHERE fid=? AND fstate='RUNNING'",
				state, message(e), StringUtil.toString(e), now(), jobId) > 0;
	}

	/**
	 * 运行中的作业延后seconds秒重新执行。
	 */
	static void resetReady(long jobId, Job job, int seconds) {
		// Multiplying by 1000L keeps the arithmetic in long: seconds 30 gives now plus 30000 ms,
		// and large values of seconds do not overflow int.
		Timestamp time = new Timestamp(System.currentTimeMillis() + seconds * 1000L);
		update("UPDATE t_isc_job_inst SET fstate='READY', fscheduled_time=?, fremark=?, fmodified_time=? WHERE fid=? AND fstate='RUNNING'",
				time, StringUtil.trim(job.getJobSummary(), 255), now(), jobId);
	}

	static void delete(long jobId) {
		update("DELETE FROM t_isc_job_inst WHERE fid=?", jobId);
	}

	static void setProgress(long jobId, String progress) {
		// A null progress leaves the row, fmodified_time included, unchanged.
		if (progress != null) {
			update("UPDATE t_isc_job_inst SET fremark=?, fmodified_time=? WHERE fid=? AND fstate='RUNNING'",
					StringUtil.trim(progress, 255), now(), jobId);
		}
	}

	static void saveStackTrace(long jobId, String stackTrace) {
		// Unlike the other updates, this does not touch fmodified_time.
		update("UPDATE t_isc_job_inst SET fremark_tag=? WHERE fid=? AND fstate='RUNNING'", stackTrace, jobId);
	}

	static String loadStackTrace(long jobId) {
		Map<String, Object> row = load(jobId);
		// Null when the job row no longer exists.
		return row == null ? null : D.s(row.get("fremark_tag"));
	}

	static Map<String, Object> load(long jobId) {
		return row("SELECT fstate, fremark, fremark_tag, fstarted_time FROM t_isc_job_inst WHERE fid=?", jobId);
	}

	/**
	 * 失败的作业重新就绪，并唤醒本账套的作业加载器。
	 */
	static boolean resetFailedJob(long jobId) {
		boolean reset = update("UPDATE t_isc_job_inst SET fstate='READY', fscheduled_time=?, fremark=?, fremark_tag=?,"
				+ " fmodified_time=? WHERE fid=? AND fstate='FAILED'", now(), null, null, now(), jobId) > 0;
		// The loader is notified only when a row actually changed, so a call on a job that is not
		// FAILED does not notify it.
		if (reset) {
			JobLoader.notify(System.currentTimeMillis());
		}
		return reset;
	}

	/**
	 * 等待中的作业优先级提高一级（数值越小越先执行）。
	 */
	static boolean priorityUp(long jobId) {
		// The SQL sets no lower bound, so repeated calls keep lowering the value.
		return update("UPDATE t_isc_job_inst SET fpriority=fpriority-1, fmodified_time=? WHERE fid=? AND fstate IN "
				+ WAITING_STATES, now(), jobId) > 0;
	}

	static void dropJobByOwnerId(long ownerId) {
		// Deletes every job of the owner in any state, RUNNING ones included.
		update("DELETE FROM t_isc_job_inst WHERE fjob_owner=?", ownerId);
	}

	static boolean dropNoRunningJobByOwnerId(long ownerId) {
		// Running and closed jobs survive; true means at least one row was deleted.
		return update("DELETE FROM t_isc_job_inst WHERE fjob_owner=? AND fstate IN " + WAITING_STATES, ownerId) > 0;
	}

	static boolean dropNotClosedJobByOwnerId(long ownerId) {
		// Removes waiting and RUNNING jobs alike and keeps only closed ones.
		return update("DELETE FROM t_isc_job_inst WHERE fjob_owner=? AND fstate NOT IN " + CLOSED_STATES, ownerId) > 0;
	}

	static boolean existsJobWithOwnerId(long ownerId) {
		// TOP 1 only tests existence; the returned fid is not used.
		return row("SELECT TOP 1 fid FROM t_isc_job_inst WHERE fjob_owner=? AND fstate NOT IN " + CLOSED_STATES, ownerId) != null;
	}

	static boolean existsRunningJobWithOwnerId(long ownerId) {
		return row("SELECT TOP 1 fid FROM t_isc_job_inst WHERE fjob_owner=? AND fstate='RUNNING'", ownerId) != null;
	}

	static List<JobInfo> getJobsWithOwnerId(long ownerId) {
		return list(" AND fstate NOT IN " + CLOSED_STATES, ownerId);
	}

	static List<JobInfo> getCreatedJobsWithOwnerId(long ownerId) {
		return list(" AND fstate='CREATED'", ownerId);
	}

	static List<JobInfo> getAllJobsWithOwnerId(long ownerId) {
		// An empty condition lists the owner's jobs in every state.
		return list("", ownerId);
	}

	private static List<JobInfo> list(String condition, long ownerId) {
		// The condition is appended after the owner filter, so it must start with AND or be empty;
		// rows come back ordered by scheduled time.
		String sql = "SELECT fid, fstate, ftitle, ftype FROM t_isc_job_inst WHERE fjob_owner=?" + condition
				+ " ORDER BY fscheduled_time";
		Connection cn = TX.getConnection("ISCB", true);
		try {
			List<JobInfo> jobs = new ArrayList<>();
			for (DataRow row : DbUtil.executeList(cn, sql, D.asList(ownerId), D.asList(Types.BIGINT))) {
				// valueOf throws IllegalArgumentException if fstate holds a name that is not in
				// this enum.
				jobs.add(new JobInfo(D.l(row.get("fid")), JobState.valueOf(D.s(row.get("fstate"))),
						D.s(row.get("ftitle")), JobEngine.findFactory(D.s(row.get("ftype")))));
			}
			return jobs;
		} finally {
			DbUtil.close(cn);
		}
	}

	private static DataRow row(String sql, long id) {
		Connection cn = TX.getConnection("ISCB", true);
		try {
			// Callers treat a null row as no matching job.
			return DbUtil.executeRow(cn, sql, D.asList(id), D.asList(Types.BIGINT));
		} finally {
			DbUtil.close(cn);
		}
	}

	private static int update(String sql, Object... args) {
		List<Object> params = Arrays.asList(args);
		List<Integer> types = new ArrayList<>(params.size());
		for (Object p : params) {
			// jobId arrives boxed as Long and binds as BIGINT, a Timestamp binds as TIMESTAMP, and
			// everything else, String and null included, binds as VARCHAR; for example
			// setReady(jobId) binds [TIMESTAMP, BIGINT].
			types.add(p instanceof Timestamp ? Types.TIMESTAMP : p instanceof Long ? Types.BIGINT : Types.VARCHAR);
		}
		Connection cn = TX.getConnection("ISCB", false);
		boolean ok = false;
		try {
			int count = DbUtil.executeUpdate(cn, sql, params, types);
			// ok is set only after the statement returns, so close is told whether the statement
			// failed.
			ok = true;
			return count;
		} finally {
			DbUtil.close(cn, ok);
		}
	}

	private static String message(Throwable e) {
		return StringUtil.trim(StringUtil.getCascadeMessage(e), 255);
	}

	private static Timestamp now() {
		return new Timestamp(System.currentTimeMillis());
	}
}
