/*
 * Collects the mutex ids of jobs passed to notifyOtherServer, grouped by account. A
 * self-resubmitting daemon takes that batch each interval and broadcasts one message per account.
 * On each receiving server, mqNotifyJobLoader runs a daemon task in that account's context and
 * calls JobLoader.notify if JobMutex allows the ids there. mqSstartImmediately restores one job
 * and enqueues it directly. Lazy init starts a single coordinator daemon per JVM on first use.
 */
package kd.isc.iscb.platform.core.job;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.lang.Lang;
import kd.bos.mq.broadcast.BroadcastService;
import kd.isc.iscb.platform.core.connector.self.ProxyUserUtil;
import kd.isc.iscb.platform.core.task.DaemonTask;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.Quin;

public class JobCoordinator implements DaemonTask {

	private String id = UUID.randomUUID().toString();
	
	@Override
	public String getId() {
		return id;
	}

	@Override
	public void run() {
		try {
			Map<String, Pair<String, Set<Long>>> mutexes = takeMutexes();
			for (Map.Entry<String, Pair<String, Set<Long>>> e : mutexes.entrySet()) {
				String account = e.getKey();
				String tenant = e.getValue().getKey();
				Set<Long> mutexIds = e.getValue().getValue();				
				// The method name string and the argument order (account, tenant, mutexIds) must
				// match mqNotifyJobLoader's signature.
				BroadcastService.broadcastMessageWithApp("iscb", JobCoordinator.class.getName(), "mqNotifyJobLoader", new Object[] {
						  account
						, tenant
						, mutexIds
				});
			}
		} finally {
			// Resubmitting in finally keeps the loop alive even when a broadcast throws.
			ScheduleManager.submit(this, getInterval());
		}
	}
	
	private int getInterval() {
		int interval;
		try {
			// Any parse failure, missing value or non-positive value falls back to 5. For example,
			// "abc" or "0" gives 5, and "30" gives 30.
			interval = D.i(ContextUtil.getTenantProperty("isc_job_coordinate_interval"));
		} catch (Throwable e) {
			interval = 5;
		}
		return interval <= 0 ? 5 : interval;
	}
	
	
	public static void mqNotifyJobLoader(final String account, final String tenant, final Set<Long> mutexIds) {
		init();
		
		RequestContext ctx = ContextUtil.createRequestContext(account, tenant);
		ScheduleManager.submit(new DaemonTask() {
			
			private String id = UUID.randomUUID().toString();

			@Override
			public String getId() {
				return id;
			}
			
			@Override
			public void run() {
				// Only servers where JobMutex accepts one of the broadcast ids wake the loader.
				if (JobMutex.isExecutableOnThisServer(mutexIds)) {
					JobLoader.notify(System.currentTimeMillis());
				}
			}
			
		}, ctx, 1);		
	}
	
	/**
	 * Swaps in a new map instead of copying. Because this shares the class lock with
	 * notifyOtherServer, each addition lands in either the taken batch or the next one. An empty
	 * map is left in place.
	 */
	private static synchronized Map<String, Pair<String, Set<Long>>> takeMutexes() {
		Map<String, Pair<String, Set<Long>>> current = mutexes;
		if (current.isEmpty()) {
			return Collections.emptyMap();
		}
		mutexes = new HashMap<>();
		return current;
	}
	
	/**
	 * The tenant is recorded on the first call for an account. Repeated mutex ids collapse in the
	 * set.
	 */
	static synchronized void notifyOtherServer(Job job) {
		init();
		RequestContext ctx = RequestContext.get();
		String account = ctx.getAccountId();
		Pair<String, Set<Long>> p = mutexes.get(account);
		if (p == null) {
			p = new Pair<>(ctx.getTenantId(), new HashSet<Long>());
			mutexes.put(account, p);
		}
		p.getValue().add(job.getMutex());
	}
	
	@SuppressWarnings("unused")
	private static synchronized void clear() {
		mutexes.clear();
	}
	
	/**
	 * Read and replaced only under the class lock.
	 */
	private static Map<String, Pair<String, Set<Long>>> mutexes = new HashMap<>();
	
	
	public static void mqSstartImmediately(String tenant, String account, String userId, String userName, long jobId) {
		init();
		
		RequestContext requestContext = ContextUtil.createRequestContext(account, tenant, userId, userName);
		// createContext reads RequestContext.get(), so the MQ context must be restored first.
		RequestContextCreator.restoreForMQ(requestContext);
		
		Quin<Job, String, Lang, Integer, Timestamp> t = JobLoader.restore(jobId);
		Job job = t.getA();
		if (JobMutex.isExecutableOnThisServer(job)) {
			String creator = t.getB();
			Lang lang = t.getC();
			
			JobLoader.enqueueDirectly(jobId, job, createContext(creator, lang), t.getD(), t.getE().getTime());
		}
	}
	
	static RequestContext createContext(String creator, Lang lang) {
		RequestContext ctx = RequestContext.get();
		// Keeps the current context when the creator is null or "0"; otherwise it builds a
		// proxy-user context for the creator in the given language.
		if (creator == null || "0".equals(creator)) {
			return ctx;
		}
		return ProxyUserUtil.createRequestContext(ctx, creator, lang);
	}

	private static void init() {
		// The fast check skips locking once started. The volatile flag plus the recheck in init0
		// ensure only one coordinator is submitted.
		if (!initiated) {
			init0();
		}
	}

	private static volatile boolean initiated = false;

	
	private static synchronized void init0() {
		if (!initiated) {
			DaemonTask task = new JobCoordinator();
			ScheduleManager.submit(task, 5);
			initiated = true;
		}
	}
	
}
