/*
 * Spreads task cancellation across cluster nodes and threads. A cancel request stores a signal in
 * this node's cache, broadcasts it so other nodes store it too, and cancels running statements
 * through StatementMonitor. Running code calls checkCancelSignal, which throws if any task
 * registered on the current thread has a cancel signal. Tasks register per thread in an
 * insertion-ordered set whose first element is the root task. A self-resubmitting daemon task
 * drops signals older than three minutes every five seconds and broadcasts each removal.
 */
package kd.isc.iscb.platform.core.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.broadcast.BroadcastService;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.data.LocalCache;
import kd.isc.iscb.util.except.TaskCancelException;

public class SignalManager {

	private static final class Signal {
		private String userName;
		private String signal;
		private long timeout;
		private String taskId;

		private Signal(String userName, String signal, String taskId) {
			this.userName = userName;
			this.signal = signal;
			this.timeout = System.currentTimeMillis() + 180000;// 3分钟
			this.taskId = taskId;
		}

		private static final String CANCEL = "cancel";
	}

	/**
	 * The empty-cache test skips the thread-local lookup when no signals exist. Every id
	 * registered on this thread is checked, so cancelling a parent id also stops its sub tasks
	 * running here.
	 */
	public static void checkCancelSignal() throws TaskCancelException {
		if (cache.isEmpty()) {
			return;
		}

		Set<String> set = tasks.get();
		if (set != null) {
			for (String taskId : set) {
				checkCancelSignal(taskId);
			}
		}
	}

	/**
	 * A failing cache read is logged and treated as no signal, so the task keeps running.
	 */
	private static void checkCancelSignal(String taskId) {
		Signal signal;
		try {
			signal = cache.get(taskId);
		} catch (Throwable e) {// NOSONAR
			log.warn(e);// 对于可能出现的异常,记录日志后予以忽略
			return;
		}

		if (signal != null && Signal.CANCEL.equals(signal.signal)) {
			throw new TaskCancelException(String.format(ResManager.loadKDString(
					"根据“%s”的撤销请求，当前任务已终止。", "SignalManager_2", "isc-iscb-platform-core"), signal.userName));
		}
	}

	/**
	 * Stores the signal locally first, then broadcasts the task id and user name to
	 * innerSaveCancelSignal on the other nodes. The caller must have a RequestContext.
	 */
	public static void sendCancelSignal(String taskId) {

		String name = RequestContext.get().getUserName();
		putCancelSignal(taskId, name);

		// 通知其他节点保存撤销信号
		BroadcastService.broadcastMessageWithApp("iscb", 
				SignalManager.class.getName(),
				"innerSaveCancelSignal",
				new Object[] { taskId, name });
	}

	/**
	 * Broadcast target: it only stores locally, so receiving a signal does not broadcast it again.
	 */
	public static void innerSaveCancelSignal(String taskId, String name) {
		putCancelSignal(taskId, name);
	}

	/**
	 * Broadcasts only when this node held a signal for the id. Errors are logged, not thrown.
	 */
	private static void removeSignal(String taskId) {
		try {
			if (cache.remove(taskId) != null) {
				StatementMonitor.removeTask(taskId);
				// 通知其他节点删除信号
				BroadcastService.broadcastMessageWithApp("iscb", 
						SignalManager.class.getName(),
						"innerRemoveSignal",
						new Object[] { taskId });
			}
		} catch (Throwable e) {// NOSONAR
			log.warn(e);
		}
	}

	public static void innerRemoveSignal(String taskId) {
		cache.remove(taskId);
		StatementMonitor.removeTask(taskId);
	}

	private static void putCancelSignal(String taskId, String name) {
		cache.put(taskId, new Signal(name, Signal.CANCEL, taskId));
		StatementMonitor.removeTaskAndCancelStatement(taskId);
	}

	/**
	 * Removes the id from this thread's set and also drops any pending signal for it across the
	 * cluster.
	 */
	public static void unregisterTask(String taskId) {
		if (taskId != null) {
			innerUnregisterTask(taskId);
			removeSignal(taskId);
		}
	}

	private static void innerUnregisterTask(String taskId) {
		Set<String> set = tasks.get();
		if (set != null) {
			set.remove(taskId);
			if (set.isEmpty()) {
				tasks.remove();
			}
		}
	}

	public static void registerTask(String taskId) {
		if (taskId != null) {
			innerRegisterTask(taskId);
		}
	}

	public static void registerBackTask(String taskId) {
		if (taskId != null) {
			registerTask(taskId);
		}
	}

	/**
	 * LinkedHashSet keeps insertion order, so the first id on a thread stays the root, and every
	 * id is mapped to it in StatementMonitor. Once the set holds more than 100 ids it is cleared
	 * and the new id becomes the root; e.g. the 102nd registration starts a fresh set.
	 */
	private static void innerRegisterTask(String taskId) {
		LinkedHashSet<String> set = tasks.get();
		if (set == null) {
			set = new LinkedHashSet<>();
			tasks.set(set);
		} else if (set.size() > 100) {
			set.clear();
			log.warn("疑似内存泄漏, 执行中任务注册数超过了100个.");
		}

		set.add(taskId);
		// 注册任务与根任务的对应关系
		StatementMonitor.putRootTaskId(taskId, set.iterator().next());
	}

	public static List<String> currentTasks() {
		Set<String> set = tasks.get();
		if (set == null) {
			return Collections.emptyList();
		} else {
			return new ArrayList<>(set);
		}
	}

	/**
	 * innerUnregisterTask removes the set once it is empty, so a present set always has a first
	 * element.
	 */
	public static String rootTask() {
		Set<String> set = tasks.get();
		if (set == null) {
			return null;
		} else {
			return set.iterator().next();
		}
	}

	/**
	 * Gives a worker thread the parent's task list, e.g. one taken from currentTasks, so it keeps
	 * the same root; an empty list clears it.
	 */
	public static void registerOnSubTaskBegin(List<String> tasks) {
		if (tasks.isEmpty()) {
			SignalManager.tasks.remove();
		} else {
			SignalManager.tasks.set(new LinkedHashSet<>(tasks));
		}
	}

	public static void unregisterOnSubTaskEnd() {
		tasks.remove();
	}

	/**
	 * Per thread, so a task must register on the thread that runs it for checkCancelSignal to see
	 * it.
	 */
	private static final ThreadLocal<LinkedHashSet<String>> tasks = new ThreadLocal<>();
	private static final LocalCache<String, Signal> cache = new LocalCache<>(128);
	private static final Log log = LogFactory.getLog(TaskManager.class);

	static {
		// 定时清理过期信号
		ScheduleManager.submit(new DaemonTask() {
			private String id = UUID.randomUUID().toString();

			@Override
			public String getId() {
				return id;
			}

			@Override
			public void run() {
				try {
					long now = System.currentTimeMillis();
					for (Signal s : cache.values()) {
						if (s.timeout < now) {
							removeSignal(s.taskId);
						}
					}
				} finally {
					// Resubmitted in finally, so the sweep repeats every 5 s even after a failing
					// pass. The synthetic context is passed because ScheduleManager rejects a null
					// context.
					ScheduleManager.submit(this, 5);
				}
			}
		}, ContextUtil.createRequestContext("fake_account", "fake_tenant"), 5);
	}
}
