/*
 * Holds the import record id and title for jobs that work on one record, using the id as owner and
 * parameter.
 */
package kd.isc.iscb.platform.core.imp;

import kd.isc.iscb.platform.core.job.Job;

/**
 * 处理一条导入记录（isc_dts_imp_packages）的作业，参数为记录标识。
 */
public abstract class AbstractFileResourceJob implements Job {

	private final long id;
	private final String title;

	protected AbstractFileResourceJob(long id, String title) {
		this.id = id;
		this.title = title;
	}

	public long getId() {
		return id;
	}

	@Override
	public long getOwnerId() {
		return id;
	}

	@Override
	public String getParam() {
		// The subclasses' FACTORY lambdas parse this text back into the id.
		return String.valueOf(id);
	}

	@Override
	public String getTitle() {
		return title;
	}
}
