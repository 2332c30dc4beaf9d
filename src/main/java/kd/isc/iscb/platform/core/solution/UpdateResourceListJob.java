/*
 * Refreshes a solution's resource list. For each entry it reads the resource type id and primary
 * key stored under that entry's prefix, asks SolutionUtil.getLocalTime for the time that resource
 * has in this environment, and writes the result into the entry's _local_time field.
 */
package kd.isc.iscb.platform.core.solution;

import kd.isc.iscb.platform.core.job.JobFactory;

/**
 * 刷新方案资源清单：把每个资源在本环境的时间写入 *_local_time（本环境没有该资源时为空）。
 */
public class UpdateResourceListJob extends AbstractSolutionJob {

	public static final JobFactory FACTORY = new SimpleJobFactory("UpdateResourceListJob", UpdateResourceListJob::new);

	public UpdateResourceListJob(String title, String param) {
		super(title, param);
	}

	@Override
	public JobFactory getFactory() {
		return FACTORY;
	}

	@Override
	public void run() {
		forEachEntry(null, (entry, prefix) -> {
			String entity = entry.getDynamicObject(prefix + "_res_type").getString("id");
			entry.set(prefix + "_local_time", SolutionUtil.getLocalTime(entity, entry.getString(prefix + "_res_pk")));
		});
	}
}
