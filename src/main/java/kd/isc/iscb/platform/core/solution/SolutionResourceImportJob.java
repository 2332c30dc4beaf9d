/*
 * A job that calls importEntries with all set to false, so entries whose importing operation is
 * IGNORE are skipped, and saves the record with progress IMPORTED.
 */
package kd.isc.iscb.platform.core.solution;

import kd.isc.iscb.platform.core.job.JobFactory;

/**
 * 导入方案资源：导入记录中未标为 IGNORE 的资源，依赖资源在前，完成后记录进度为 IMPORTED。
 */
public class SolutionResourceImportJob extends AbstractSolutionJob {

	public static final JobFactory FACTORY = new SimpleJobFactory("SolutionResourceImportJob", SolutionResourceImportJob::new);

	public SolutionResourceImportJob(String title, String param) {
		super(title, param);
	}

	@Override
	public JobFactory getFactory() {
		return FACTORY;
	}

	@Override
	public void run() {
		importEntries(false, "IMPORTED");
	}
}
