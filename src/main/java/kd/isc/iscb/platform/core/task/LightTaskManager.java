/*
 * Static facade over one TaskWorker named ISC_LIGHT_TASK. Every submit variant and tasksBefore
 * delegate to that single queue, so light tasks wait only behind other light tasks.
 */
package kd.isc.iscb.platform.core.task;

import kd.bos.context.RequestContext;
import kd.isc.iscb.util.trace.TraceItem;

/**
 * 轻量级任务的队列，与TaskManager同样的用法，但使用自己的工作线程。
 */
public class LightTaskManager {

	public static void submit(LightTask task) {
		queue.submit(task);
	}

	public static void submit(LightTask task, RequestContext ctx) {
		queue.submit(task, ctx);
	}

	static void submit(LightTask task, TraceItem current, RequestContext ctx) {
		queue.submit(task, current, ctx);
	}

	/**
	 * Returns how many queued tasks are ahead of the given task id, as counted by the shared
	 * worker.
	 */
	public static int tasksBefore(String taskId) {
		return queue.tasksBefore(taskId);
	}

	private static final TaskWorker queue = new TaskWorker("ISC_LIGHT_TASK", 16);
}
