/*
 * Adds the MutexTask type to the shared AbstractJobProxy behaviour and passes every constructor
 * argument through unchanged.
 */
package kd.isc.iscb.platform.core.job;

import kd.isc.iscb.platform.core.task.MutexTask;

final class MutexJobProxy extends AbstractJobProxy implements MutexTask {

	MutexJobProxy(String account, long jobId, Job job, int priority, long scheduleTime) {
		super(account, jobId, job, priority, scheduleTime);
	}
}
