/*
 * Rebuilds cron jobs from their stored parameter of the form "innerType:innerParam". It uses the
 * inner factory to restore the wrapped job and then wraps it again in CronJobProxy. Cancel and
 * owner-entity lookups are not supported and throw.
 */
package kd.isc.iscb.platform.core.job.schedule;

import kd.isc.iscb.platform.core.job.AbstractCronJob;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobFactory;

public class CronJobFactory implements JobFactory {

	@Override
	public String getType() {
		return "CronJob";
	}

	@Override
	public Job restore(String title, String param) {
		// Splits at the first colon only, so colons inside the inner parameter survive. If there
		// is no colon, index is -1 and substring throws.
		int index = param.indexOf(':');
		JobFactory fac = JobEngine.getFactory(param.substring(0, index));
		Job job = fac.restore(title, param.substring(index+1));
		return new CronJobProxy((AbstractCronJob)job);
	}

	@Override
	public void cancel(long jobOwnerId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getOwnerEntity() {
		throw new UnsupportedOperationException();
	}

}
