/*
 * Job that ends a process instance by calling runtime.terminate() under the TM_SFP trace type. The
 * base class receives the caller's state, true, and zero mutex and priority. The Map constructor
 * restores the job from parameters alone.
 */
package kd.isc.iscb.platform.core.sf.runtime;

import java.util.Map;

import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.util.flow.core.FlowRuntime;

public final class ProcessTerminateJob extends AbstractProcessJob {
	public static final JobFactory FACTORY = new ProcessTerminateJobFactory();

	public ProcessTerminateJob(long procInstId, String title, ProcessState state) {
		super(procInstId, title, state, true, 0, 0);
	}

	ProcessTerminateJob(String title, Map<String, Object> params) {
		super(title, params);
	}

	@Override
	protected void doJob(FlowRuntime runtime) {
		runtime.terminate();
	}

	@Override
	protected TraceType getTraceType() {
		return TraceType.TM_SFP;
	}

	@Override
	public JobFactory getFactory() {
		return FACTORY;
	}
}
