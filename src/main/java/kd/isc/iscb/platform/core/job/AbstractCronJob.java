/*
 * Holds a recurring job's cron schedule, count, expire time and priority, and parses the schedule
 * with Quartz's CronExpression when the job is built, so a malformed expression fails at once.
 * When the job fires, runX takes a distributed lock keyed on owner and account. A firing that
 * cannot get the lock is cancelled with TaskCancelException. Otherwise the job goes to
 * JobEngine.submit and DEFAULT is returned, whose postHandle marks the job complete.
 */
package kd.isc.iscb.platform.core.job;

import java.text.ParseException;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.TaskCancelException;

import org.quartz.CronExpression;

public abstract class AbstractCronJob implements Job {
	
	private long count;
	private CronExpression cronExpr;
	private String schedule;
	private long expireTime;
	private int priority;

	public AbstractCronJob(String schedule, long count, long expireTime) {
		this(schedule, count, expireTime, 0);
	}
	
	public AbstractCronJob(String schedule, long count, long expireTime, int priority) {
		this.schedule = schedule;
		this.count = count;
		this.expireTime = expireTime;
		this.priority = priority;
		try {
			this.cronExpr = new CronExpression(schedule);
		} catch (ParseException e) {
			// The constructor declares no checked exception, so the ParseException is rethrown
			// through D.e.
			throw D.e(e);
		}
	}
	
	@Override
	public final int getPriority() {
		return priority;
	}
	
	public long getCount() {
		return count;
	}

	public long getExpireTime() {
		return expireTime;
	}

	public String getSchedule() {
		return schedule;
	}

	public CronExpression getCronExpr() {
		return cronExpr;
	}
	
	@Override
	public final Returns runX() {
		// Gives a key such as "/isc_job/-12345@100". The default getOwnerId depends only on the
		// class, so all instances of one subclass in one account share this lock unless the
		// subclass overrides it.
		String key = "/isc_job/" + getOwnerId() + "@" + RequestContext.get().getAccountId();
		// Try-with-resources closes the lock on both the cancel path and the submit path.
		try (DLock lock = DLock.create(key).fastMode()) {
			if (!lock.tryLock()) {
				throw new TaskCancelException(ResManager.loadKDString("由于存在同时执行的后台任务，当前任务自动撤消。", "AbstractCronJob_0", "isc-iscb-platform-core", new Object[0]));
			}
			JobEngine.submit(this);
			return Returns.DEFAULT;
		}
	}
	
}
