/*
 * Holds delayed tasks in a heap keyed by task id and ordered by due time, and hands each one, once
 * due, to the manager matching its type. A submit stores the item under the class lock and then
 * either wakes the waiting dispatcher or starts one. The dispatcher thread pops items, sleeping
 * with wait() until the earliest is due, and on exit clears the waiting flag and restarts itself
 * if items remain. The waiting flag, the heap and the wait/notify monitor all share the
 * ScheduleManager class lock.
 */
package kd.isc.iscb.platform.core.task;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.license.n.LicenseCache;
import kd.isc.iscb.platform.core.license.n.TenantInfo;
import kd.isc.iscb.util.data.HeapMap;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.trace.TraceItem;
import kd.isc.iscb.util.trace.TraceManager;

public class ScheduleManager {

	public static void submit(Task task, int seconds) {
		// Seconds become milliseconds with a 20 ms floor, so 0 or negative seconds still schedule
		// 20 ms ahead; e.g. 5 gives 5000 ms.
		int delay = Math.max(1000 * seconds, 20);
		submit(task, System.currentTimeMillis() + delay);
	}

	public static void submit(Task task, RequestContext ctx, int seconds) {
		int delay = Math.max(1000 * seconds, 20);
		submit(task, ctx, System.currentTimeMillis() + delay);
	}

	public static void submit(Task task, long scheduledTime) {
		submit(task, RequestContext.get(), scheduledTime);
	}

	public static synchronized void submit(Task task, RequestContext ctx, long scheduledTime) {
		if (ctx == null) {
			throw new NullPointerException("ctx is null.");
		}
		if (task == null) {
			throw new NullPointerException("task is null.");
		}

		Item item = new Item(task, scheduledTime, ctx);
		queue.put(item.getId(), item);

		// notifyAll wakes a dispatcher sleeping in pause so it rereads the top, which may now be
		// this earlier item.
		if (waiting) {
			ScheduleManager.class.notifyAll();
		} else {
			startWaitingThread();
		}
	}

	/**
	 * The first entry describes this server and account; each later entry describes one queued
	 * item, with tenant and account masked, and a '*' on the class name when the item's account
	 * matches the caller's. The caller must have a RequestContext.
	 */
	public static synchronized List<Map<String, Object>> getTaskInfos() {
		List<Map<String, Object>> list = new ArrayList<>(queue.size() + 1);
		Map<String, Object> env = new LinkedHashMap<>(8);

		TenantInfo tenant = LicenseCache.getTenant();

		env.put("serverId", NetUtil.getServerId());
		env.put("accountId", tenant.getCurrentAccount().getAccountId());
		env.put("getStartTime", tenant.getStartTime());
		env.put("isMaster", JobEngine.isMaster());
		env.put("masters", JobEngine.getMasters());
		list.add(env);

		RequestContext current = RequestContext.get();
		for (Item item : queue.values()) {
			Map<String, Object> e = new LinkedHashMap<>(8);
			RequestContext ctx = item.ctx;
			String tenantId = ctx.getTenantId();
			String accountId = ctx.getAccountId();
			String suffix = current.getAccountId().equals(accountId) ? "*" : "";

			e.put("class", item.task.getClass().getName() + suffix);
			e.put("scheduleTime", new Timestamp(item.scheduledTime));
			e.put("tenant", StringUtil.hashMask(tenantId, 1));
			e.put("account", StringUtil.hashMask(accountId, 4));
			list.add(e);
		}

		return list;
	}

	/**
	 * Runs when the dispatcher exits. Rechecking under the lock catches items submitted after the
	 * loop saw an empty queue: such a submit saw waiting still true and only notified, so without
	 * this restart they would stay queued.
	 */
	private static synchronized void setNoWaiting() {
		waiting = false;
		if (!queue.isEmpty()) {
			startWaitingThread();
		}
	}

	/**
	 * Only called while holding the class lock, from submit or setNoWaiting. Setting waiting
	 * before the thread starts makes concurrent submits notify instead of starting a second
	 * dispatcher.
	 */
	private static void startWaitingThread() {
		waiting = true;
		threadPool.execute(new Runnable() {

			@Override
			public void run() {
				try {
					while (hasTask()) {
						Item i = pop();
						Task task = i.task;
						// DaemonTask is checked first, then LightTask, then MutexTask, and
						// anything else goes to TaskManager. The trace item captured at submit
						// goes with every kind except daemon tasks.
						if (task instanceof DaemonTask) {
							DaemonTaskManager.submit((DaemonTask) task, i.ctx);
						} else if (task instanceof LightTask) {
							LightTaskManager.submit((LightTask) task, i.current, i.ctx);
						} else if (task instanceof MutexTask) {
							MutexTaskManager.submit((MutexTask) task, i.current, i.ctx);
						} else {
							TaskManager.submit(task, i.current, i.ctx);
						}
					}
				} catch (Throwable e) {
					// Any throwable ends the loop after logging; the finally then restarts
					// dispatching if items remain.
					log.warn(e);
				} finally {
					setNoWaiting();
				}
			}
		});
	}

	private static synchronized boolean hasTask() {
		return !queue.isEmpty();
	}

	/**
	 * Blocks until the earliest item is due. wait() inside pause releases the lock, so submits can
	 * run meanwhile, and the loop rereads the top after each wakeup; e.g. a top due in 300 ms
	 * waits up to 300 ms and then pops.
	 */
	private static synchronized Item pop() {
		while (true) {
			long now = System.currentTimeMillis();
			long timeout = queue.top().scheduledTime;
			if (now >= timeout) {
				return queue.pop();
			} else {
				pause(now, timeout);
			}
		}
	}

	private static synchronized void pause(long now, long timeout) {
		try {
			long delay = timeout - now;
			// delay is positive here because pop only calls this when now < timeout. An interrupt
			// is ignored and pop recomputes the delay.
			ScheduleManager.class.wait(delay);
		} catch (InterruptedException e) {// NOSONAR
			//ignore
		}
	}

	private static boolean waiting = false;
	private static ThreadPool threadPool = ThreadPools.newCachedThreadPool("ISC_TASK_SCHEDULE", 0, 2);
	private static final Log log = LogFactory.getLog(TaskManager.class);
	private static final HeapMap<String, Item> queue = new HeapMap<>();

	private static class Item implements Comparable<Item> {

		private Item(Task task, long scheduledTime, RequestContext ctx) {
			this.task = task;
			this.scheduledTime = scheduledTime;
			this.ctx = ctx;
			// Captures the submitter's trace item at submit time, so dispatch can pass it to the
			// light, mutex or general manager.
			this.current = TraceManager.current();
		}

		private String getId() {
			return task.getId();
		}

		@Override
		public int compareTo(Item o) {
			return Long.compare(scheduledTime, o.scheduledTime);
		}

		private Task task;
		private long scheduledTime;
		private RequestContext ctx;
		private TraceItem current;
	}
}
