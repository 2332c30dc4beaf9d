/*
 * Starts a data copy of one trigger by hand as a background job. The job engine rebuilds it
 * through FACTORY from its title and its parameter, the trigger id as text, which getParam gives
 * back. Running it only creates a MANUAL execution and queues that as a second job, so the copy
 * itself runs apart from this one.
 */
package kd.isc.iscb.platform.core.dc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.cache.data.DataCopyTrigger;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.solution.SimpleJobFactory;
import kd.isc.iscb.util.dt.D;

/**
 * Starts a trigger by hand as a background job: an execution is created and queued.
 */
public class DataCopyTaskJob implements Job {

	/**
	 * Rebuilds the job from the title and the text getParam returned.
	 */
	public static final JobFactory FACTORY = new SimpleJobFactory("DataCopyTaskJob", DataCopyTaskJob::new);

	private final long triggerId;
	private final String title;

	/**
	 * param: the trigger id.
	 */
	public DataCopyTaskJob(String title, String param) {
		this.triggerId = D.l(param);
		this.title = title;
	}

	@Override
	public String getParam() {
		return String.valueOf(triggerId);
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public JobFactory getFactory() {
		return FACTORY;
	}

	@Override
	public long getOwnerId() {
		// The job belongs to its trigger.
		return triggerId;
	}

	@Override
	public void run() {
		DynamicObject trigger = DataCopyTrigger.get(triggerId);
		// A MANUAL run is never skipped, so a record is always made unless the trigger is
		// disabled, which throws.
		DynamicObject execution = DataCopyTask.create(trigger, null, DataCopyTask.InitType.MANUAL);
		DataCopyTask.start(execution);
	}
}
