/*
 * Rebuilds a CountFailedEventJob from a stored title and parameter under the type
 * CountFailedEventJob.
 */
package kd.isc.iscb.platform.core.log;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;

public class CountFailedEventJobFactory implements JobFactory {

	@Override
	public String getType() {
		return "CountFailedEventJob";
	}

	@Override
	public Job restore(String title, String param) {
		return new CountFailedEventJob(title, param);
	}
}
