/*
 * Job factory for type CheckHealthJob that rebuilds a job from a stored title and param.
 */
package kd.isc.iscb.platform.core.rc.job;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;

public class CheckHealthJobFactory implements JobFactory {

	@Override
	public String getType() {
		return "CheckHealthJob";
	}

	/**
	 * CheckHealthJob takes the params first and the title second.
	 */
	@Override
	public Job restore(String title, String param) {
		return new CheckHealthJob(param, title);
	}
}
