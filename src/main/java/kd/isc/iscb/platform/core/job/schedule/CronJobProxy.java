/*
 * Wraps an AbstractCronJob so that it runs under a distributed lock. Every Job query is forwarded
 * to the wrapped job, except for getParam and getFactory, which encode the inner type so that
 * CronJobFactory can rebuild the proxy later.
 */
package kd.isc.iscb.platform.core.job.schedule;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.isc.iscb.platform.core.job.AbstractCronJob;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.except.TaskCancelException;

public class CronJobProxy implements Job {

	private AbstractCronJob job;

	public CronJobProxy(AbstractCronJob job) {
		this.job = job;
	}

	@Override
	public String getParam() {
		// Produces "innerType:innerParam", the exact format that CronJobFactory.restore splits at
		// the first colon.
		return job.getFactory().getType() + ":" + job.getParam();
	}

	@Override
	public String getTitle() {
		
		return job.getTitle();
	}

	@Override
	public boolean isLightTask() {
		return job.isLightTask();
	}

	@Override
	public long getMutex() {
		return job.getMutex();
	}

	@Override
	public JobFactory getFactory() {
		// Returns CronJobFactory, not the inner job's factory, so that a restored job comes back
		// wrapped in a proxy again.
		return new CronJobFactory();
	}

	@Override
	public String refreshProgress() {
		return job.refreshProgress();
	}

	@Override
	public long getOwnerId() {
		return job.getOwnerId();
	}

	@Override
	public int getPriority() {
		return job.getPriority();
	}

	@Override
	public Progress getRealtimeProgress() {
		return job.getRealtimeProgress();
	}

	@Override
	public String getJobSummary() {
		return job.getJobSummary();
	}

	@Override
	public void run() {

		// The lock key combines owner id and account. Two runs for the same owner in the same
		// account therefore contend for the lock, while different accounts do not.
		String key = "/isc_job/" + getOwnerId() + "@" + RequestContext.get().getAccountId();

		try (DLock lock = DLock.create(key).fastMode()) {
			// Only one holder runs the job. A run that fails to get the lock is cancelled with
			// TaskCancelException instead of waiting, and try-with-resources releases the lock
			// after job.run returns or throws.
			if (lock.tryLock()) {
				job.run();
			} else {
				throw new TaskCancelException(ResManager.loadKDString("由于存在同时执行的后台任务，当前任务自动撤消。",
						"AbstractCronJob_0", "isc-iscb-platform-core"));
			}
		}

	}

}
