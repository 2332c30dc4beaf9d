/*
 * Front for the general task worker: submissions, queue size, busy accounts, existence and queue
 * position all delegate to one TaskWorker. It also derives node and cluster identifiers by hashing
 * platform instance data.
 */
package kd.isc.iscb.platform.core.task;

import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.instance.Instance;
import kd.bos.util.SystemProperties;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.trace.TraceItem;

public class TaskManager {

	public static String getInstanceId() {
		if (instanceId == null) {
			// Built on first use and cached: the upper-cased MD5 of the instance id, then '@',
			// then Hash.mur16 of the cluster name, which is the same value getClusterId returns.
			instanceId = Hash.md5(Instance.getInstanceId()).toUpperCase() + "@" + Hash.mur16(Instance.getClusterName());
		}

		return instanceId;
	}

	public static String getClusterId() {
		if (clusterId == null) {
			clusterId = Hash.mur16(Instance.getClusterName());
		}

		return clusterId;
	}

	public static int getQueueSize() {
		return queue.getQueueSize();
	}

	public static Set<String> getBusyAccounts() {
		return queue.getBusyAccounts();
	}

	public static void submit(Task task) {
		queue.submit(task);
	}

	public static void submit(Task task, RequestContext ctx) {
		queue.submit(task, ctx);
	}

	static void submit(Task task, TraceItem current, RequestContext ctx) {
		queue.submit(task, current, ctx);
	}

	public static boolean exists(String taskId) {
		return queue.exists(taskId);
	}

	public static int tasksBefore(String taskId) {
		return queue.tasksBefore(taskId);
	}

	private static String instanceId;
	private static String clusterId;
	private static final TaskWorker queue;

	static {
		// The worker count comes from ISC_TASK_THREADS. A value of zero or less, or any exception
		// while reading it, gives 16, and the result is raised to at least 5; e.g. 3 becomes 5 and
		// 40 stays 40.
		int count;
		try {
			int tasks = D.i(SystemProperties.getWithEnv("ISC_TASK_THREADS"));
			if (tasks > 0) {
				count = tasks;// NOSONAR
			} else {
				count = 16;
			}
		} catch (Exception e) {
			count = 16;
		}
		queue = new TaskWorker("ISC_TASK_WORKER", Math.max(5, count));
	}
}
