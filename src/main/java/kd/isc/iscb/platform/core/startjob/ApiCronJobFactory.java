/*
 * Rebuilds API_CRON jobs, which are owned by isc_call_api_by_timer, from their stored JSON
 * parameter. restore parses the parameter into a map and passes its schedule, count, id, title and
 * expireTime values to the ApiCronJob constructor.
 */
package kd.isc.iscb.platform.core.startjob;

import java.util.Map;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

public class ApiCronJobFactory implements JobFactory {

	@Override
	public String getType() {
		return "API_CRON";
	}

	/**
	 * The keys are those written by ApiCronJob.getParam; the title comes from the param.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Job restore(String title, String param) {
		// Json.toObject must yield a Map. Any other JSON value fails this cast, and the title
		// argument is not used.
		Map<String, Object> params = (Map<String, Object>) Json.toObject(param);
		return new ApiCronJob(D.s(params.get("schedule")), D.l(params.get("count")), D.l(params.get("id")),
				D.s(params.get("title")), D.l(params.get("expireTime")));
	}

	@Override
	public String getOwnerEntity() {
		return "isc_call_api_by_timer";
	}
}
