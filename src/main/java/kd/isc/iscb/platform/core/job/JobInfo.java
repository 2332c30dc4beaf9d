/*
 * Immutable job summary whose toString gives one readable line.
 */
package kd.isc.iscb.platform.core.job;

/**
 * 作业的概要信息：作业号、状态、标题及其工厂。
 */
public class JobInfo {

	private final long jobId;
	private final JobState state;
	private final String title;
	private final JobFactory factory;

	public JobInfo(long jobId, JobState state, String title, JobFactory factory) {
		this.jobId = jobId;
		this.state = state;
		this.title = title;
		this.factory = factory;
	}

	@Override
	public String toString() {
		// Job 12 prints as 12[state] title (type), with null in place of the type when there is no
		// factory.
		return jobId + "[" + state + "] " + title + " (" + (factory == null ? null : factory.getType()) + ")";
	}
}
