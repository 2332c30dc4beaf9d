/*
 * Tracks the jobs running in this JVM per account and publishes their progress. JobRunner brackets
 * each execution with regRunning and unregRunning, which store the job with its thread and request
 * context. One daemon per account, scheduled on first use, writes each job's realtime progress to
 * the ISCB app cache on every run, and on every seventh run also persists refreshed progress
 * through JobState. getProgress(long) reads the cached value back, and dumpStackTrace saves the
 * stack of the thread running a job.
 */
package kd.isc.iscb.platform.core.job;

import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.job.Job.Progress;
import kd.isc.iscb.platform.core.task.DaemonTask;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.util.connector.server.ThreadDump;
import kd.isc.iscb.util.data.ReadLockFreeMap;
import kd.isc.iscb.util.misc.Triple;

public final class JobProgress implements DaemonTask {

	/**
	 * Job state is refreshed on every seventh daemon run.
	 */
	protected static final int REFRESH_INTERVAL = 7;
	private static final ReadLockFreeMap<String, JobProgress> tasks = new ReadLockFreeMap<String, JobProgress>();

	static void regRunning(long id, Job job) {
		JobProgress progress = getProgress();
		progress.put(id, job);
	}

	static void unregRunning(long id) {
		JobProgress progress = getProgress();
		progress.remove(id);
	}

	private static JobProgress getProgress() {
		String key = RequestContext.get().getAccountId();
		JobProgress progress = tasks.get(key);
		if (progress == null) {
			JobProgress tmp = new JobProgress();
			progress = tasks.putIfAbsent(key, tmp);
			// Only the caller whose new instance was stored schedules the daemon.
			if (tmp == progress) {
				ScheduleManager.submit(progress, 3);
			}
		}
		return progress;
	}

	private void put(long id, Job job) {
		// Captures the calling thread and context so the daemon can later dump that thread and act
		// in the job's context.
		jobs.put(id, new Triple<>(job, Thread.currentThread(), RequestContext.get()));
	}

	private void remove(long id) {
		jobs.remove(id);
		try {
			// A cache failure is only logged, so unregistering never fails the job.
			cache.remove(getCacheKey(id));
		} catch (Throwable e) {
			logger.warn("job_progress_cache_failed", e);
		}
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void run() {
		RequestContext current = RequestContext.get();
		try {
			// count only moves in this daemon; runs 7, 14, 21 and so on refresh job state.
			boolean refreshJobState = (++count % REFRESH_INTERVAL) == 0;
			for (Entry<Long, Triple<Job, Thread, RequestContext>> e : jobs.entrySet()) {
				// Each job's own context is installed before its refresh; the daemon's own context
				// is put back in finally.
				RequestContextCreator.restoreForMQ(e.getValue().getC());
				refreshProgress(e, refreshJobState);
			}
		} catch (Throwable e) {
			// An error outside refreshProgress ends this pass, and the remaining jobs wait for the
			// next run.
			logger.warn("job_progress_failed", e);
		} finally {
			RequestContextCreator.restoreForMQ(current);
			ScheduleManager.submit(this, 3);
		}
	}

	private void refreshProgress(Entry<Long, Triple<Job, Thread, RequestContext>> e, boolean refreshJobState) {
		long jobId = e.getKey();
		Job job = e.getValue().getA();
		try {
			// A null realtime progress leaves the previously cached value in place.
			Progress progress = job.getRealtimeProgress();
			if (progress != null) {
				cache.put(getCacheKey(jobId), progress.toString());
			}
			if (refreshJobState) {
				JobState.setProgress(jobId, job.refreshProgress());
			}
		} catch (Throwable err) {
			logger.warn("job_progress_failed, id=" + jobId + ", title=" + job.getTitle(), err);
		}
	}

	private static String getCacheKey(long jobId) {
		return String.valueOf(jobId);
	}

	static Progress getProgress(long jobId) {
		String json = cache.get(getCacheKey(jobId), String.class);
		// Null when nothing is cached, for example after unregRunning removed the entry.
		if (json == null) {
			return null;
		}
		return Progress.restore(json);
	}

	@SuppressWarnings("deprecation")
	public static boolean dumpStackTrace(long jobId) {
		Triple<Job, Thread, RequestContext> p = getProgress().jobs.get(jobId);
		if (p == null) {
			return false;
		}
		String stackTrace = ThreadDump.dump(p.getB());
		JobState.saveStackTrace(jobId, stackTrace);
		return true;
	}

	private String id = UUID.randomUUID().toString();
	private ConcurrentHashMap<Long, Triple<Job, Thread, RequestContext>> jobs = new ConcurrentHashMap<>();
	private int count;

	private static Log logger = LogFactory.getLog(JobProgress.class);
	private static final IAppCache cache = AppCache.get("ISCB");

}
