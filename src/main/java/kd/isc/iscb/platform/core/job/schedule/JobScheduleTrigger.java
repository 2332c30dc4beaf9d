/*
 * Runs the polling loop for a single schedule. Each run loads the cached JobSchedule. Within 10
 * seconds of the trigger time it tries to claim the firing and starts the job; otherwise it
 * resubmits itself shortly before the trigger time. The loop ends when the schedule is missing or
 * invalid. enable starts a trigger on this node and broadcasts the same request to other nodes.
 */
package kd.isc.iscb.platform.core.job.schedule;

import java.sql.Timestamp;
import java.util.Random;

import kd.bos.context.RequestContext;
import kd.bos.mq.broadcast.BroadcastService;
import kd.isc.iscb.platform.core.task.LightTask;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.util.ContextUtil;

/**
 * <code>JobScheduleTrigger</code> 表示后台任务调度中触发后台任务启动的轻任务。
 * 它由JobScheduleLoader提交，或通过enable方法启用。
 */
public class JobScheduleTrigger implements LightTask {

	private static final Random RND = new Random();
	private long scheduleId;
	private String taskId;

	JobScheduleTrigger(long scheduleId) {
		this.scheduleId = scheduleId;
		this.taskId = scheduleId + "@" + RequestContext.get().getAccountId();
	}

	public String getId() {
		return taskId;
	}

	@Override
	public long getPriority() {
		return 0;
	}

	@Override
	public void run() {
		// By default the next run is 1 to 10 seconds from now, because nextInt(9000) gives 0 to
		// 8999 ms and 1000 ms is added. This default also applies when an exception escapes.
		long scheduleTime = System.currentTimeMillis() + RND.nextInt(9000) + 1000;
		try {
			JobSchedule schedule = JobSchedule.get(scheduleId);
			if (schedule == null) {
				// A time of -1 makes the finally block skip resubmission, which ends the loop for
				// this schedule.
				scheduleTime = -1;
				return;
			}
			Timestamp ts = schedule.getNextTriggerTime();
			if (ts == null) {
				scheduleTime = -1;
				return;
			}
			// Whole seconds until the trigger time. The claim is attempted only when the trigger
			// time is under 10 seconds away or already past.
			int offset = (int) ((ts.getTime() - System.currentTimeMillis()) / 1000);
			if (offset < 10 && schedule.triggered()) {
				schedule.startJob(ts);
			} else {
				// Wakes again up to 9 seconds before the trigger time. This branch also runs when
				// another node won the claim.
				scheduleTime = ts.getTime() - RND.nextInt(9000);
			}
		} finally {
			if (scheduleTime > 0) {
				ScheduleManager.submit(this, scheduleTime);
			}
		}
	}

	public static void enable(long scheduleId) {
		RequestContext ctx = RequestContext.get();
		String account = ctx.getAccountId();
		String tenant = ctx.getTenantId();
		mqEnable(scheduleId, account, tenant);
		// Starts a trigger locally and broadcasts a call to mqEnable with the same arguments to
		// the iscb app. Each receiver rebuilds the request context from the account and tenant
		// before submitting its own trigger.
		BroadcastService.broadcastMessageWithApp("iscb", JobScheduleTrigger.class.getName(), "mqEnable",
				new Object[] { scheduleId, account, tenant });
	}

	public static void mqEnable(long scheduleId, String account, String tenant) {
		// Waits a random delay from 1 to 10 before the first run.
		int delay = RND.nextInt(10) + 1;
		RequestContext ctx = ContextUtil.createRequestContext(account, tenant);
		ScheduleManager.submit(new JobScheduleTrigger(scheduleId), ctx, delay);
	}
}
