/*
 * Rebuilds a DataCopyLogCleanCronJob from the JSON written by its getParam, registered under type
 * DELETE_LOG_TIME. The title is ignored because the job returns a fixed title.
 */
package kd.isc.iscb.platform.core.dc.log;

import java.util.Map;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

public class DataCopyLogCleanCronJobFactory implements JobFactory {
	
	@Override
	public String getType() {
		return "DELETE_LOG_TIME";
	}

	@Override
	public Job restore(String title, String param) {
		@SuppressWarnings("unchecked")
		Map<Object, Object> params = (Map<Object, Object>) Json.toObject(param);
		String schedule = D.s(params.get("schedule"));
		long count = D.l(params.get("count"));
		long expireTime = D.l(params.get("expireTime"));
		return new DataCopyLogCleanCronJob(schedule, count, expireTime);
	}
}
