/*
 * Registers the "DataPusher" job type and rebuilds DataPusherJob instances from a stored title and
 * JSON param.
 */
package kd.isc.iscb.platform.core.connector.self;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;

public class DataPusherJobFactory implements JobFactory {

	@Override
	public String getType() {
		return "DataPusher";
	}

	@Override
	public Job restore(String title, String param) {
		return new DataPusherJob(title, param);
	}
}
