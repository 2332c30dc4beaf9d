/*
 * Adds the LightTask type to the shared AbstractJobProxy behaviour and passes every constructor
 * argument through unchanged.
 */
package kd.isc.iscb.platform.core.job;

import kd.isc.iscb.platform.core.task.LightTask;

final class LightJobProxy extends AbstractJobProxy implements LightTask {

	LightJobProxy(String account, long jobId, Job job, int priority, long scheduleTime) {
		super(account, jobId, job, priority, scheduleTime);
	}
}
