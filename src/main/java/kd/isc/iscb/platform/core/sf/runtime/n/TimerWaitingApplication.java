/*
 * Runs a flow node that pauses a flow by submitting a timed job that resumes it later. The
 * schedule script is evaluated to a TimeSpan, or to a list of them, and turned into an absolute
 * time from now. A public static helper shares this logic with limited nodes, which stop once
 * their list of times is used up. Unlimited nodes keep reusing the last entry.
 */
package kd.isc.iscb.platform.core.sf.runtime.n;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.sf.ServiceFlowEngine;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.runtime.ProcessRuntime;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.feature.tool.date.DateAdd;
import kd.isc.iscb.util.script.feature.tool.date.TimeSpan;

public class TimerWaitingApplication implements Application {
	/**
	 * The script is evaluated on each call, so it can depend on current execution values.
	 */
	private Script schedule;

	public TimerWaitingApplication(Script schedule) {
		this.schedule = schedule;
	}
	
	@Override
	public void compile(VariableScope scope) {
	}

	@Override
	public void invoke(Execution e) {
		// An ordinary waiting node always computes its first firing with index 0, in unlimited
		// mode.
		long time = calcScheduleTime(e, 0);
		
		String number = ProcessRuntime.getNumber(e.getRuntime());
		String title = "[W] " + number + "（" + e.getDefine().getTitle() + "）";
		long procInstId = D.l(e.getRuntime().getId());
		boolean isLight = ServiceFlowEngine.isLight(e);
		Flow flow = e.getRuntime().getFlow();
		// The job carries the process instance id and execution id needed to resume this
		// execution, plus the flow's mutex and priority.
		TimerWaitingJob job = new TimerWaitingJob(title, 0, procInstId, e.getId(), isLight, ServiceFlowParser.getMutex(flow), ServiceFlowParser.getPriority(flow));
		
		// The job runs at least one second from now; a time already past, or a zero span, is
		// pushed to now plus 1000 ms.
		JobEngine.submit(job, new Timestamp(Math.max(System.currentTimeMillis() + 1000, time)));
	}

	long calcScheduleTime(Execution e, int index) {
		return calcScheduleTime(schedule, e, index, false);
	}
	
	/**
	 * <p>计算定时任务调度时间。
	 * @param schedule 定时任务
	 * @param e 流程执行器
	 * @param index 定时器执行次数
	 * @param limited 是否是限次节点
	 * @return 调度时间，毫秒。<code>0</code>表示定时任务超出限制次数
	 */
	public static long calcScheduleTime(Script schedule, Execution e, int index, boolean limited) {
		Object time = schedule.eval(e);
		
		long scheduleTime;
		
		if (limited) {
			scheduleTime = calcLimitedScheduleTime(e, index, time);
		} else {
			scheduleTime = calcUnlimitedScheduleTime(e, index, time);
		}
		
		return scheduleTime;
	}

	/**
	 * With two entries, index 0 and 1 return times and index 2 returns 0. A single non-list value
	 * fires only at index 0.
	 */
	private static long calcLimitedScheduleTime(Execution e, int index, Object time) {
		if (time instanceof List) {
			List<?> list = (List<?>) time;
			if (index < list.size()) {
				return calcTime(e, list.get(index));
			}
		} else if (index == 0) {
			return calcTime(e, time);
		}
		
		return 0;
	}

	/**
	 * The index is clamped to the last entry: with three entries, index 5 uses entry 2. An empty
	 * list makes get(-1) throw IndexOutOfBoundsException.
	 */
	private static long calcUnlimitedScheduleTime(Execution e, int index, Object time) {
		if (time instanceof List) {
			List<?> list = (List<?>) time;
			int last = list.size() - 1;
			time = list.get(Math.min(index, last));
		}
		
		return calcTime(e, time);
	}

	/**
	 * Only a TimeSpan is accepted, and it is added to the current time. Any other value, including
	 * null, Date or number, raises IllegalArgumentException naming the node title.
	 */
	private static long calcTime(Execution e, Object time) {
		if (time instanceof TimeSpan) {
			return DateAdd.calc(new Date(), (TimeSpan) time).getTime();
		}

		String text = String.format(ResManager.loadKDString("节点（%1$s）的等待计划时间值（%2$s）不合法。", 
				"TimerWaitingApplication_3", "isc-iscb-platform-core", new Object[0]), e.getDefine().getTitle(),  time);
		throw new IllegalArgumentException(text);
	}
	
}
