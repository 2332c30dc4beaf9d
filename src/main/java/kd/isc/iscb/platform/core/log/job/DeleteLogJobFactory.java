package kd.isc.iscb.platform.core.log.job;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;

public class DeleteLogJobFactory implements JobFactory {

	@Override
	public String getType() {
		return "DeleteLogJob";
	}

	/**
	 * DeleteLogJob takes the params first and the title second.
	 */
	@Override
	public Job restore(String title, String param) {
		return new DeleteLogJob(param, title);
	}
}
