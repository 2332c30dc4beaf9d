/*
 * Wraps one data copy execution as a job for the job engine, carrying the execution id, light
 * flag, first-run flag, mutex and priority. getParam serialises these to JSON. The factory's
 * restore rebuilds the job through the map constructor from the same keys. run executes the copy
 * synchronously on the calling thread through a DataCopyThread.
 */
package kd.isc.iscb.platform.core.dc;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

public class DataCopyJob implements Job {
	
	public static final JobFactory FACTORY = new DataCopyJobFactory();

	private boolean isLight;

	private long executionId;

	/**
	 * Passed to DataCopyThread. The task monitor sets it to false when an execution found in state
	 * R is reset to C before resubmission.
	 */
	private boolean first;

	private String number;

	private long jobMutex;

	private int priority;

	public DataCopyJob(String number, boolean isLight, long executionId, boolean first, long jobMutex, int priority) {
		this.number = number;
		this.executionId = executionId;
		this.isLight = isLight;
		this.first = first;
		this.jobMutex = jobMutex;
		this.priority = priority;
	}

	/**
	 * Reads exactly the keys getParam writes: id, light, first, job_mutex and priority.
	 */
	DataCopyJob(String number, Map<String, Object> params) {
		this.number = number;
		this.isLight = D.x(params.get("light"));
		this.first = D.x(params.get("first"));
		this.executionId = D.l(params.get("id"));
		this.jobMutex = D.l(params.get("job_mutex"));
		this.priority = D.i(params.get("priority"));
	}

	@Override
	public long getMutex() {
		return jobMutex;
	}

	@Override
	public final long getOwnerId() {
		return executionId;
	}

	@Override
	public boolean isLightTask() {
		return this.isLight;
	}

	@Override
	public int getPriority() {
		return this.priority;
	}

	@Override
	public String getParam() {
		Map<String, Object> params = new LinkedHashMap<String, Object>(16);
		params.put("id", executionId);
		params.put("light", isLight);
		params.put("first", first);
		params.put("job_mutex", jobMutex);
		params.put("priority", priority);
		return Json.toString(params, true);
	}

	@Override
	public String getTitle() {
		return number;
	}

	@Override
	public JobFactory getFactory() {
		return FACTORY;
	}

	@Override
	public void run() {
		DataCopyThread dcr = new DataCopyThread(executionId, first);
		dcr.run();
	}
}
