/*
 * Plain AbstractJobProxy with no extra task type; all behaviour is inherited.
 */
package kd.isc.iscb.platform.core.job;

final class NormalJobProxy extends AbstractJobProxy {

	NormalJobProxy(String account, long jobId, Job job, int priority, long scheduleTime) {
		super(account, jobId, job, priority, scheduleTime);
	}
}
