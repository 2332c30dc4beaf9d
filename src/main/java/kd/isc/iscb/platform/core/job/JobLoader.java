/*
 * Runs a per-account polling loop that pulls due job instances from t_isc_job_inst and hands them
 * to the task managers. getLoader creates one loader per account on first use and schedules it
 * together with a monitor, a cleaner and a schedule loader. run resubmits itself on every tick,
 * and once the shared scheduledTime has passed, doJob loads ready rows and stores the next wake-up
 * time. notify lets other code pull that time earlier. Each row is rebuilt into a Job by its
 * factory, moved to READY if still CREATED, and dispatched to the mutex, light or normal queue
 * under a request context for its creator.
 */
package kd.isc.iscb.platform.core.job;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Collections;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.db.tx.TX;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.connector.self.ProxyUserUtil;
import kd.isc.iscb.platform.core.job.schedule.JobScheduleLoader;
import kd.isc.iscb.platform.core.task.LightTask;
import kd.isc.iscb.platform.core.task.LightTaskManager;
import kd.isc.iscb.platform.core.task.MutexTaskManager;
import kd.isc.iscb.platform.core.task.OutOfTaskQueueException;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.task.Task;
import kd.isc.iscb.platform.core.task.TaskManager;
import kd.isc.iscb.util.data.ReadLockFreeMap;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Quin;

public final class JobLoader implements LightTask, Const {

	/**
	 * Holds one loader per account id; an entry is only written on the first getLoader call for
	 * that account.
	 */
	private static final ReadLockFreeMap<String, JobLoader> tasks = new ReadLockFreeMap<String, JobLoader>();

	/**
	 * Can only move the next poll earlier: force is false, so a later time than the current one is
	 * ignored.
	 */
	static void notify(long scheduledTime) {
		JobLoader loader = getLoader();
		loader.innerNotify(scheduledTime, false);
	}

	static JobLoader getLoader() {
		String key = RequestContext.get().getAccountId();
		JobLoader loader = tasks.get(key);
		if (loader == null) {
			JobLoader tmp = new JobLoader();
			// Only the caller whose own new instance comes back from putIfAbsent submits the
			// background tasks, so a concurrent caller that lost the race schedules nothing.
			loader = tasks.putIfAbsent(key, tmp);
			if (tmp == loader) {
				ScheduleManager.submit(loader, 1);
				ScheduleManager.submit(new JobMonitor(), 600);
				ScheduleManager.submit(new JobCleaner(), 3600);
				ScheduleManager.submit(new JobScheduleLoader(), 15);
			}
		}
		return loader;
	}

	@Override
	public void run() {
		// The finally resubmits even when the loader is disabled or doJob throws, so polling keeps
		// ticking and resumes on a later tick once the property is cleared.
		try {
			if (isEnabled()) {
				doJob();
			}
		} finally {
			ScheduleManager.submit(this, 1);
		}
	}

	private void doJob() {
		long now = System.currentTimeMillis();
		if (now > scheduledTime) {
			try {
				// Forcing Long.MAX_VALUE first lets the value returned by loadReadyJobs replace
				// the old time outright, while a notify with an earlier time that arrives during
				// the load still wins through innerNotify's minimum rule.
				innerNotify(Long.MAX_VALUE, true);
				innerNotify(loadReadyJobs(), false);
			} catch (Throwable e) {
				logger.warn("isc_job_loader_failed", e);
				// After a failed poll the next attempt is put off by 1800000 ms, which is 30
				// minutes.
				scheduledTime = now + 1800000L;
			}
		}
	}

	/**
	 * A missing property counts as "false", so the loader runs unless disable_isc_job_loader
	 * equals "true", ignoring case.
	 */
	public static boolean isEnabled() {
		return !"true".equalsIgnoreCase(System.getProperty("disable_isc_job_loader", "false"));
	}

	/**
	 * Returns the next wake-up time in milliseconds.
	 */
	private static long loadReadyJobs() {
		ObjectReader<DataRow> reader = null;
		Connection cn = TX.getConnection("ISCB", false);
		try {
			// The query looks 30 minutes past a deadline 500 ms ahead, so the first row beyond the
			// deadline gives the exact next wake-up time. For example, with now=1000 the deadline
			// is 1500 and the bound is 1801500; a row at 5000 stops the loop and 5000 is returned.
			// With no such row, the 30-minute bound is returned.
			long deadline = System.currentTimeMillis() + 500L;
			Timestamp time = new Timestamp(deadline + 1800000L);
			String sql = "SELECT fid,fstate,ftype,ftitle,fparam,fparam_tag,fscheduled_time,fcreator,flang,fpriority,fjob_owner"
					+ " FROM t_isc_job_inst WHERE fstate IN ('CREATED','WAITING','READY') and fscheduled_time<=?"
					+ " ORDER BY fscheduled_time";
			reader = DbUtil.executeQuery(cn, sql, Collections.singletonList(time),
					Collections.singletonList(Types.TIMESTAMP));
			for (DataRow row = reader.read(); row != null; row = reader.read()) {
				Timestamp scheduledTime = D.t(row.get("fscheduled_time"));
				if (scheduledTime.getTime() > deadline) {
					return scheduledTime.getTime();
				}
				try {
					if (!enqueueJob(row)) {
						// A CREATED job that could not be set READY stops this pass, and polling
						// is retried in 30 s.
						return System.currentTimeMillis() + 30000L;
					}
				} catch (Throwable e) {
					// Other failures mark only that job as failed and the loop goes on. An
					// OutOfTaskQueueException is rethrown by handleException and aborts the whole
					// pass, which doJob turns into the 30-minute delay.
					handleException(row, e);
				}
			}
			return time.getTime();
		} finally {
			DbUtil.close(reader);
			DbUtil.close(cn, true);
		}
	}

	/**
	 * A queue overflow is rethrown untouched. Any other error marks the job FAILED, and only when
	 * the row has a nonzero owner and its type has a factory is onError called; errors from
	 * onError are just logged.
	 */
	private static void handleException(DataRow row, Throwable e) {
		if (e instanceof OutOfTaskQueueException) {
			throw (OutOfTaskQueueException) e;
		}

		long jobId = D.l(row.get("fid"));
		logger.warn("isc_job_loader_failed,id=" + jobId, e);
		JobState.setFailed(jobId, e);

		long billId = D.l(row.get("fjob_owner"));
		String type = (String) row.get("ftype");
		JobFactory jobFactory = JobEngine.findFactory(type);
		if (billId != 0 && jobFactory != null) {
			try {
				jobFactory.onError(billId, e);
			} catch (Exception e1) {
				logger.warn(jobFactory.getClass().getName() + ".onError() failed,id=" + jobId, e1);
			}
		}
	}

	@SuppressWarnings("rawtypes")
	private static boolean enqueueJob(DataRow row) throws SQLException {
		// Restoring first means a bad type or param fails before the stored state changes.
		Job job = restoreJob(row);
		long jobId = D.l(row.get("fid"));
		// Only CREATED rows are moved to READY here; WAITING and READY rows are enqueued
		// unchanged.
		if (JobState.CREATED.name().equals(row.get("fstate"))) {
			try {
				JobState.setReady(jobId);
			} catch (Throwable e) {
				logger.warn("isc_job_loader_failed_to_set_ready,id=" + jobId, e);
				return false;
			}
		}
		String creator = D.s(row.get("fcreator"));
		// A null or "0" creator runs under the loader's current context, with the job's own
		// priority and the current time. Any other creator gets a proxy context built from the
		// row's language, with the row's priority and scheduled time.
		if (creator != null && !"0".equals(creator)) {
			Lang lang = getLang(row);
			RequestContext ctx = ProxyUserUtil.createRequestContext(RequestContext.get(), creator, lang);
			int priority = D.i(row.get("fpriority"));
			Timestamp scheduledTime = D.t(row.get("fscheduled_time"));
			enqueueDirectly(jobId, job, ctx, priority, scheduledTime.getTime());
		} else {
			enqueueDirectly(jobId, job);
		}
		return true;
	}

	private static Lang getLang(DataRow row) {
		String s = D.s(row.get("flang"));
		// The literal "null" is treated like a missing language.
		if (s == null || "null".equals(s)) {
			return Lang.defaultLang();
		} else {
			return Lang.valueOf(s);
		}
	}

	@SuppressWarnings("rawtypes")
	private static Job restoreJob(DataRow row) {
		String type = (String) row.get("ftype");
		String title = (String) row.get("ftitle");
		String param = getParam(row);
		Job job = JobEngine.getFactory(type).restore(title, param);
		return job;
	}

	static String getParam(DataRow row) {
		// A non-null fparam_tag takes precedence over fparam.
		String param = D.s(row.get("fparam_tag"));
		if (param == null) {
			param = (String) row.get("fparam");
		}
		return param;
	}

	/**
	 * Returns null when no row has this id. A restore failure is recorded through handleException
	 * and then rethrown. The result bundles the job, the raw creator string, the language, the
	 * priority and the scheduled time.
	 */
	static Quin<Job, String, Lang, Integer, Timestamp> restore(long id) {
		Connection cn = TX.getConnection("ISCB", false);
		try {
			String sql = "SELECT fid,fstate,ftype,ftitle,fparam,fparam_tag,fscheduled_time,fcreator,flang,fpriority,fjob_owner"
					+ " FROM t_isc_job_inst WHERE fid=?";
			DataRow data = DbUtil.executeRow(cn, sql, Collections.singletonList(id),
					Collections.singletonList(Types.BIGINT));
			if (data == null) {
				return null;
			}
			Job job;
			try {
				job = restoreJob(data);
			} catch (Throwable e) {
				handleException(data, e);
				throw e;
			}
			String creator = D.s(data.get("fcreator"));
			Lang lang = getLang(data);
			int priority = D.i(data.get("fpriority"));
			Timestamp fscheduled_time = D.t(data.get("fscheduled_time"));
			return new Quin<Job, String, Lang, Integer, Timestamp>(job, creator, lang, priority, fscheduled_time);
		} finally {
			DbUtil.close(cn, true);
		}
	}

	private static void enqueueDirectly(long jobId, Job job) {
		enqueueDirectly(jobId, job, RequestContext.get(), job.getPriority(), System.currentTimeMillis());
	}

	static void enqueueDirectly(long jobId, Job job, long creator, Lang lang) {
		RequestContext ctx = RequestContext.get();
		// A proxy context is built only when the creator or the language differs from the current
		// one; the languages are compared by identity.
		if (creator != ctx.getCurrUserId() || lang != ctx.getLang()) {
			ctx = ProxyUserUtil.createRequestContext(ctx, String.valueOf(creator), lang);
		}
		enqueueDirectly(jobId, job, ctx, job.getPriority(), System.currentTimeMillis());
	}

	/**
	 * A nonzero mutex wins over the light flag. The account comes from the current context, not
	 * from ctx.
	 */
	static void enqueueDirectly(long jobId, Job job, RequestContext ctx, int priority, long scheduleTime) {
		String account = RequestContext.get().getAccountId();
		if (job.getMutex() != 0) {
			MutexTaskManager.submit(new MutexJobProxy(account, jobId, job, priority, scheduleTime), ctx);
		} else if (job.isLightTask()) {
			LightTaskManager.submit(new LightJobProxy(account, jobId, job, priority, scheduleTime), ctx);
		} else {
			TaskManager.submit(new NormalJobProxy(account, jobId, job, priority, scheduleTime), ctx);
		}
	}

	@SuppressWarnings("rawtypes")
	static void reschedule(long jobId, Job job, int seconds) {
		String account = RequestContext.get().getAccountId();
		long scheduleTime = System.currentTimeMillis() + seconds * 1000;
		int priority = job.getPriority();
		Task task;
		if (job.isLightTask()) {
			task = new LightJobProxy(account, jobId, job, priority, scheduleTime);
		} else {
			task = new NormalJobProxy(account, jobId, job, priority, scheduleTime);
		}
		ScheduleManager.submit(task, seconds);
	}

	/**
	 * Keeps the earliest wake-up time unless force is set; synchronized so two concurrent notifies
	 * cannot drop the earlier one.
	 */
	private synchronized void innerNotify(long scheduledTime, boolean force) {
		if (scheduledTime < this.scheduledTime || force) {
			this.scheduledTime = scheduledTime;
		}
	}

	@Override
	public String getId() {
		return id;
	}

	private String id = UUID.randomUUID().toString();
	/**
	 * The first poll is due 500 ms after construction; volatile so run sees what innerNotify
	 * writes.
	 */
	private volatile long scheduledTime = System.currentTimeMillis() + 500L;

	private static Log logger = LogFactory.getLog(JobProgress.class);

}
