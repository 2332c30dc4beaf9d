/*
 * Restores DeleteLogJob instances under the type DeleteLogJob and gives each restored job a new
 * page cache keyed by a random UUID, so restored jobs never share counters.
 */
package kd.isc.iscb.platform.core.log.job;

import java.util.UUID;

import kd.bos.mvc.cache.PageCache;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;

public class DeleteLogJobFactory implements JobFactory {

	@Override
	public String getType() {
		return "DeleteLogJob";
	}

	/**
	 * DeleteLogJob takes the params first and the title second. A restored job has no form page,
	 * so it counts in a page cache of its own.
	 */
	@Override
	public Job restore(String title, String param) {
		return new DeleteLogJob(param, title, new PageCache(UUID.randomUUID().toString()));
	}
}
