/*
 * A job that deletes every solution record in one call and reports the number deleted as both
 * total and success.
 */
package kd.isc.iscb.platform.core.solution;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.isc.iscb.platform.core.job.JobFactory;

/**
 * 清除全部方案资源记录（isc_resource_compare）。
 */
public class ClearAllSolutionJob extends AbstractSimpleJob {

	public static final JobFactory FACTORY = new SimpleJobFactory("ClearAllSolutionJob", ClearAllSolutionJob::new);

	public ClearAllSolutionJob(String title, String param) {
		super(title, param);
	}

	@Override
	public JobFactory getFactory() {
		return FACTORY;
	}

	@Override
	public void run() {
		// An empty filter array matches all records, and the returned count becomes total.
		total = DeleteServiceHelper.delete(AbstractSolutionJob.ENTITY, new QFilter[0]);
		success.set(total);
	}
}
