/*
 * Runs one start solution synchronously in the background and keeps its return value. Once run has
 * finished, getJobSummary shows that value as JSON.
 */
package kd.isc.iscb.platform.core.syndata;

import java.util.Map;

import kd.isc.iscb.platform.core.dc.DataCopyOpenApi;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.solution.AbstractSimpleJob;
import kd.isc.iscb.platform.core.solution.SimpleJobFactory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

/**
 * 同步数据：在后台同步执行一个启动方案。参数 {"number": 启动方案编码, "params": 方案参数}。
 */
public class SyncDataJob extends AbstractSimpleJob {

	public static final JobFactory FACTORY = new SimpleJobFactory("SyncDataJob", SyncDataJob::new);

	private volatile Object result;

	public SyncDataJob(String title, String param) {
		super(title, param);
	}

	@Override
	public JobFactory getFactory() {
		return FACTORY;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void run() {
		Map<String, Object> param = getParamMap();
		Object params = param.get("params");
		total = 1;
		// A params value that is not a Map is passed as null. Progress moves from 0 of 1 to 1 of 1
		// only when syncExecute returns.
		result = DataCopyOpenApi.syncExecute(D.s(param.get("number")), params instanceof Map ? (Map<String, Object>) params : null);
		success.set(1);
	}

	@Override
	public String getJobSummary() {
		// Until run has finished, or when the solution returned null, the parent's summary is used
		// instead.
		return result == null ? super.getJobSummary() : Json.toString(result);
	}
}
