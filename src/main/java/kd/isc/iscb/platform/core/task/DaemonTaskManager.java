/*
 * Routes daemon tasks to one shared TaskWorker named ISC_DAEMON_TASK; submits and the queue-size
 * query all delegate to it, and the context-taking submit passes no trace item.
 */
package kd.isc.iscb.platform.core.task;

import kd.bos.context.RequestContext;

public class DaemonTaskManager {

	public static synchronized int getQueueSize() {
		return queue.getQueueSize();
	}

	public static void submit(DaemonTask task) {
		queue.submit(task);
	}

	public static void submit(DaemonTask task, RequestContext ctx) {
		queue.submit(task, null, ctx);
	}

	private static final TaskWorker queue = new TaskWorker("ISC_DAEMON_TASK", 16);

}
