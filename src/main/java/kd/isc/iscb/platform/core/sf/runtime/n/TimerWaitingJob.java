/*
 * Runs the timer wait of one process execution as a scheduled job. When it fires, it signals the
 * execution onward if the runtime reports it ready. Otherwise it asks the node's timer application
 * for the next time and resubmits itself with a higher attempt index. Its fields are saved through
 * TimerWaitingJobFactory so the job can be rebuilt later.
 */
package kd.isc.iscb.platform.core.sf.runtime.n;

import java.sql.Timestamp;

import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.sf.runtime.AbstractProcessJob;
import kd.isc.iscb.platform.core.sf.runtime.ProcessState;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.core.Node;

public class TimerWaitingJob extends AbstractProcessJob {

	/**
	 * Attempt counter passed to calcScheduleTime; it is raised before each resubmission and saved
	 * with the job parameters.
	 */
	private int index;
	private String executionId;

	public TimerWaitingJob(String title, int index, long procInstId, String executionId, boolean isLight, long jobMutex, int priority) {
		super(procInstId, title, ProcessState.Waiting, isLight, jobMutex, priority);
		this.index = index;
		this.executionId = executionId;
	}

	@Override
	public String getParam() {
		return TimerWaitingJobFactory.toString(index, getProcInstId(), executionId, isLightTask(), getMutex(), getPriority());
	}

	@Override
	public JobFactory getFactory() {
		return TimerWaitingJobFactory.INSTANCE;
	}

	@Override
	protected TraceType getTraceType() {
		return TraceType.SFP_TW;
	}

	@Override
	protected void doJob(FlowRuntime runtime) {
		Execution e = runtime.getExecution(executionId);
		if (e != null) {
			if (runtime.prepare(executionId, null)) {
				// 准备就绪，继续运行当前流程
				runtime.signal(executionId);
			} else {
				// 未就绪，按下一次的计划时间重新提交
				TimerWaitingApplication app = (TimerWaitingApplication) ((Node) e.getDefine()).getApplication();
				// The index is incremented in place, so the resubmitted job carries the new value
				// in getParam.
				long time = app.calcScheduleTime(e, ++index);
				// The next run is never sooner than one second from now: a computed time already
				// past still waits 1000 ms.
				JobEngine.submit(this, new Timestamp(Math.max(System.currentTimeMillis() + 1000L, time)));
			}
		} else {
			// When the execution no longer exists, an open runtime is resumed instead of
			// signalled.
			if (!runtime.isClosed()) {
				runtime.resume();
			}
		}
	}

}
