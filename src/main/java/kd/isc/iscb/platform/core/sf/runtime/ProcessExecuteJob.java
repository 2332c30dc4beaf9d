/*
 * Job that runs a process instance by calling resume on its runtime. The expected state given at
 * creation decides the trace type: Created means a first run, and any other state, such as Failed,
 * means a rerun.
 */
package kd.isc.iscb.platform.core.sf.runtime;

import java.util.Map;

import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.util.flow.core.FlowRuntime;

/**
 * 运行流程实例：新建的实例从启动节点开始，失败的实例从失败的节点重新运行。
 */
public final class ProcessExecuteJob extends AbstractProcessJob {
	public static final JobFactory FACTORY = new ProcessJobFactory("SF_PROCESS_EXECUTE", ProcessExecuteJob::new);

	/**
	 * @param state 实例当前的状态（新建为 Created，重新运行为 Failed），与存储的状态不一致时作业不运行
	 */
	public ProcessExecuteJob(long procInstId, String title, ProcessState state, boolean isLight, long jobMutex,
			int priority) {
		super(procInstId, title, state, isLight, jobMutex, priority);
	}

	/**
	 * Used by FACTORY to rebuild the job from stored parameters.
	 */
	ProcessExecuteJob(String title, Map<String, Object> params) {
		super(title, params);
	}

	@Override
	protected void doJob(FlowRuntime runtime) {
		runtime.resume();
	}

	@Override
	protected TraceType getTraceType() {
		return getState() == ProcessState.Created ? TraceType.EXE_SFP : TraceType.REDO_SFP;
	}

	@Override
	public JobFactory getFactory() {
		return FACTORY;
	}
}
