/*
 * A job that calls importEntries with all set to true, so even entries marked IGNORE are imported,
 * and then saves the record with progress DEPLOYED.
 */
package kd.isc.iscb.platform.core.solution;

import kd.isc.iscb.platform.core.job.JobFactory;

/**
 * 部署方案：导入记录中的全部资源，依赖资源在前，完成后记录进度为 DEPLOYED。
 */
public class SolutionResourceDeployJob extends AbstractSolutionJob {

	public static final JobFactory FACTORY = new SimpleJobFactory("SolutionResourceDeployJob", SolutionResourceDeployJob::new);

	public SolutionResourceDeployJob(String title, String param) {
		super(title, param);
	}

	@Override
	public JobFactory getFactory() {
		return FACTORY;
	}

	@Override
	public void run() {
		importEntries(true, "DEPLOYED");
	}
}
