/*
 * Limits how many jobs sharing a mutex id may run at once, separately for each account. Each
 * JobMutex counts its running proxies against maxThreads. require admits a job or parks it in an
 * insertion-ordered waiting map, and release frees a slot and resubmits waiters to the light or
 * normal task manager as room appears. refresh creates or resizes mutexes from a quota map; a
 * quota of zero drops all waiters and makes the mutex refuse work on this server. Account maps are
 * loaded on first use through JobMutexLoader, and clear drops an account's map and resubmits its
 * waiters.
 */
package kd.isc.iscb.platform.core.job;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.isc.iscb.platform.core.job.c.JobMutexLoader;
import kd.isc.iscb.platform.core.task.LightTask;
import kd.isc.iscb.platform.core.task.LightTaskManager;
import kd.isc.iscb.platform.core.task.TaskManager;
import kd.isc.iscb.util.dt.D;

public class JobMutex {

	private long mutexId;
	private int maxThreads;
	/**
	 * Keyed by identity, so two proxy objects for the same job count as separate holders.
	 */
	private IdentityHashMap<AbstractJobProxy, Boolean> runningJobs;
	/**
	 * Keyed by job id, so pushing the same id again replaces the entry but keeps its original
	 * place in the queue.
	 */
	private LinkedHashMap<String, AbstractJobProxy> waitingJobs;

	private JobMutex(long mutexId, int maxThreads) {
		this.mutexId = mutexId;
		// A negative quota is clamped to 0.
		this.maxThreads = Math.max(0, maxThreads);
		runningJobs = new IdentityHashMap<>(128);
		waitingJobs = new LinkedHashMap<>();
	}

	/**
	 * Returns true only when a slot is free. With a zero quota the job is neither run nor queued;
	 * when the mutex is full, the job is queued and false is returned.
	 */
	private synchronized boolean push(AbstractJobProxy job) {
		if (maxThreads == 0) {
			return false;
		}
		if (runningJobs.size() >= maxThreads) {
			waitingJobs.put(job.getId(), job);
			return false;
		} else {
			runningJobs.put(job, Boolean.TRUE);
			return true;
		}
	}

	private synchronized void pop(AbstractJobProxy job) {
		runningJobs.remove(job);
		notifyWaitingJobs();
	}

	private synchronized void setMaxThreads(int maxThreads) {
		this.maxThreads = Math.max(0, maxThreads);
		notifyWaitingJobs();
	}

	private synchronized void notifyWaitingJobs() {
		if (maxThreads == 0) {
			waitingJobs.clear();
		} else {
			// Resubmits at most maxThreads minus the running count. For example, with a quota of 3
			// and 1 running, up to 2 waiters go back. Resubmitted jobs are not added to
			// runningJobs here.
			for (int i = runningJobs.size(), j = maxThreads; i < j; ++i) {
				if (!waitingJobs.isEmpty()) {
					resubmit(removeFirst());
				}
			}
		}
	}

	private static void resubmit(AbstractJobProxy first) {
		// LightTask proxies go back to LightTaskManager and all others to TaskManager, in both
		// cases without a context argument.
		if (first instanceof LightTask) {
			LightTaskManager.submit((LightTask) first);
		} else {
			TaskManager.submit(first);
		}
	}

	private synchronized AbstractJobProxy removeFirst() {
		Iterator<Entry<String, AbstractJobProxy>> it = waitingJobs.entrySet().iterator();
		// The caller must make sure the map is not empty, since it.next() throws on an empty map;
		// notifyWaitingJobs checks this first.
		AbstractJobProxy next = it.next().getValue();
		it.remove();
		return next;
	}

	@Override
	public String toString() {
		return String.valueOf(mutexId);
	}

	public synchronized List<JobInfo> getRunningJobs() {
		List<JobInfo> jobs = new ArrayList<>(runningJobs.size());
		for (AbstractJobProxy proxy : runningJobs.keySet()) {
			Job job = proxy.getJob();
			jobs.add(new JobInfo(D.l(proxy.getId()), JobState.RUNNING, job.getTitle(), job.getFactory()));
		}
		return jobs;
	}

	public static void refresh(Map<Long, Integer> mutexQuotaMap) {
		Map<Long, JobMutex> mutexMap = getOrNewMutexMap();
		refreshMutexMap(mutexQuotaMap, mutexMap);
	}

	static void release(AbstractJobProxy job) {
		// Jobs with a mutex id of zero or below never hold a slot. Release uses getOrNewMutexMap,
		// so it never triggers a load.
		if (job.getMutex() <= 0) {
			return;
		}
		Map<Long, JobMutex> mutexMap = getOrNewMutexMap();
		JobMutex mutex = mutexMap.get(job.getMutex());
		if (mutex != null) {
			mutex.pop(job);
		}
	}

	static boolean require(AbstractJobProxy job) {
		if (job.getMutex() <= 0) {
			return true;
		}
		Map<Long, JobMutex> mutexMap = getOrLoadMutexMap();
		JobMutex mutex = mutexMap.get(job.getMutex());
		// A mutex id with no configured quota is unlimited.
		if (mutex == null) {
			return true;
		} else {
			return mutex.push(job);
		}
	}

	static boolean isExecutableOnThisServer(Job job) {
		long mutexKey = job.getMutex();
		if (mutexKey <= 0) {
			return true;
		}
		return isExecutableOnThisServer(mutexKey);
	}

	private static boolean isExecutableOnThisServer(long jobMutex) {
		JobMutex mutex = getOrLoadMutexMap().get(jobMutex);
		// A job is runnable here when its mutex is unknown or has a positive quota.
		return mutex == null || mutex.maxThreads > 0;
	}

	/**
	 * True if any one id is runnable; an empty set gives false.
	 */
	static boolean isExecutableOnThisServer(Set<Long> jobMutexIds) {
		Map<Long, JobMutex> map = getOrLoadMutexMap();
		for (Long mutexId : jobMutexIds) {
			JobMutex mutex = map.get(mutexId);
			if (mutex == null || mutex.maxThreads > 0) {
				return true;
			}
		}
		return false;
	}

	private static void refreshMutexMap(Map<Long, Integer> mutexQuotaMap, Map<Long, JobMutex> mutexMap) {
		for (Entry<Long, Integer> e : mutexQuotaMap.entrySet()) {
			Long mutexId = e.getKey();
			int maxThreads = e.getValue().intValue();
			JobMutex mutex = mutexMap.get(mutexId);
			if (mutex == null) {
				// putIfAbsent keeps an instance added concurrently. Mutex ids missing from the
				// quota map keep their old settings.
				mutexMap.putIfAbsent(mutexId, new JobMutex(mutexId, maxThreads));
			} else {
				mutex.setMaxThreads(maxThreads);
			}
		}
	}

	/**
	 * Class-level synchronization keeps creating and loading an account's map from racing.
	 */
	private static synchronized Map<Long, JobMutex> getOrNewMutexMap() {
		RequestContext ctx = RequestContext.get();
		String key = ctx.getAccountId();
		Map<Long, JobMutex> mutexMap = mutexes.get(key);
		if (mutexMap == null) {
			mutexes.putIfAbsent(key, new ConcurrentHashMap<>(64));
			mutexMap = mutexes.get(key);
		}
		return mutexMap;
	}

	private static synchronized Map<Long, JobMutex> getOrLoadMutexMap() {
		RequestContext ctx = RequestContext.get();
		String key = ctx.getAccountId();
		Map<Long, JobMutex> mutexMap = mutexes.get(key);
		if (mutexMap == null) {
			// Runs JobMutexLoader on this thread, then rereads whatever it left for this account.
			new JobMutexLoader().run();
			mutexMap = mutexes.get(key);
		}
		return mutexMap;
	}

	@SuppressWarnings("deprecation")
	public static void clear() {
		RequestContext ctx = RequestContext.get();
		String key = ctx.getAccountId();
		Map<Long, JobMutex> map = mutexes.remove(key);
		if (map != null) {
			for (JobMutex m : map.values()) {
				for (AbstractJobProxy job : m.waitingJobs.values()) {
					resubmit(job);
				}
			}
		}
	}

	// 本服务器所有互斥信号，按账套存放
	private static final Map<String, Map<Long, JobMutex>> mutexes = new ConcurrentHashMap<>(128);
}
