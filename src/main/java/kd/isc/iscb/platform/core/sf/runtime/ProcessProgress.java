/*
 * A self-rescheduling task: each run calls ProcessRuntime.updateProgress for its runtime and,
 * while that returns true, submits this same instance again with delay 13.
 */
package kd.isc.iscb.platform.core.sf.runtime;

import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.task.Task;
import kd.isc.iscb.util.flow.core.FlowRuntime;

/**
 * 运行中流程实例的心跳：每 13 秒刷新实例的修改时间，使其不被当作已中断的实例；实例不再运行时停止。
 */
class ProcessProgress implements Task {
	private final FlowRuntime runtime;

	ProcessProgress(FlowRuntime runtime) {
		this.runtime = runtime;
	}

	@Override
	public String getId() {
		// The runtime id is part of the task id, so each flow instance has its own progress task
		// id.
		return "sf_progress_" + runtime.getId();
	}

	@Override
	public void run() {
		if (ProcessRuntime.updateProgress(runtime)) {
			ScheduleManager.submit(this, 13);
		}
	}
}
