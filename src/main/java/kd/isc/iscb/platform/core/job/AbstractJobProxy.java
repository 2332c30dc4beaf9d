/*
 * Wraps a Job as a schedulable Task whose identity is the string "jobId@account", so equals and
 * hashCode depend only on that id. run asks JobMutex.require for permission and does nothing if it
 * is refused. Otherwise it runs the job through JobRunner.doJob, reports any failure to
 * JobRunner.handleError, and always calls JobMutex.release afterwards.
 */
package kd.isc.iscb.platform.core.job;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.isc.iscb.platform.core.task.Task;

public abstract class AbstractJobProxy implements Task {

	private Job job;
	private String id;

	private long jobId;
	private int priority;
	private long scheduleTime;
	
	protected AbstractJobProxy(String account, long jobId, Job job, int priority, long scheduleTime) {
		this.job = job;
		this.jobId = jobId;
		this.id = taskId(jobId, account);
		this.priority = priority;
		this.scheduleTime = scheduleTime;
	}
	
	/**
	 * Builds the id from the current request's account in the same format as the constructor, so
	 * an id looked up here matches a proxy's getId.
	 */
	static String taskId(long jobId) {
		String accountId = RequestContext.get().getAccountId();
		return  taskId(jobId, accountId);
	}

	private static String taskId(long jobId, String accountId) {
		return jobId + "@" + accountId;
	}
	
	@Override
	public final long getPriority() {
		// Each priority unit shifts the value by 1000 ms. For example, priority 2 scheduled at
		// time T gives the same value as priority 0 scheduled at T+2000. The 1000L keeps the
		// product in long arithmetic.
		return scheduleTime + priority * 1000L;
	}

	Job getJob() {
		return job;
	}

	@Override
	public final String getId() {
		return id;
	}

	public final long getMutex() {
		return job.getMutex();
	}
	
	@Override
	public final void run() {
		if (JobMutex.require(this)) {
			try {
				JobRunner.doJob(jobId, job);
			} catch (Throwable e) {
				Map<String, Object> args = new HashMap<>();
				args.put("id", id);
				args.put("title", job.getTitle());
				args.put("param", job.getParam());
				JobRunner.handleError(jobId, e, args);
			} finally {
				JobMutex.release(this);
			}
		}
	}
	
	@Override
	public final boolean isJob() {
		return true;
	}
	
	@Override
	public final String toString() {
		return job.getTitle();
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Requiring the exact same class means proxies of different subclasses are never equal,
		// even when their ids match.
		if (getClass() != obj.getClass()) {
			return false;
		}
		AbstractJobProxy other = (AbstractJobProxy)obj;
		if (id == null) {
			if (other.id != null) {
				return false;
			}
		} else if (!id.equals(other.id)) {
			return false;
		}
		return true;
	}

}
