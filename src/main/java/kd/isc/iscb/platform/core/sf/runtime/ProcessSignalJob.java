/*
 * Job that delivers a signal to a waiting process instance. params and executionId are injected
 * with runtime.prepare, and signal(executionId) runs only when that returns true. The Map
 * constructor reads the two fields back, and getParamMap writes them alongside the base class's
 * parameters.
 */
package kd.isc.iscb.platform.core.sf.runtime;

import java.util.Map;

import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.UneatableException;
import kd.isc.iscb.util.flow.core.FlowRuntime;

public final class ProcessSignalJob extends AbstractProcessJob {
	public static final JobFactory FACTORY = new ProcessSignalJobFactory();

	private Object params;
	private String executionId;

	public ProcessSignalJob(long procInstId, String title, String executionId, Object params, long jobMutex, int priority) {
		// The base class receives Waiting, false and the caller's mutex and priority.
		super(procInstId, title, ProcessState.Waiting, false, jobMutex, priority);
		this.executionId = executionId;
		this.params = params;
	}

	ProcessSignalJob(String title, Map<String, Object> param) {
		super(title, param);
		this.params = param.get("params");
		this.executionId = D.s(param.get("executionId"));
	}

	@Override
	protected final Map<String, Object> getParamMap() {
		Map<String, Object> map = super.getParamMap();
		map.put("params", params);
		map.put("executionId", executionId);
		return map;
	}

	@Override
	protected void doJob(FlowRuntime runtime) {
		if (dataInjected(runtime)) {
			runtime.signal(executionId);
		}
	}

	/**
	 * Any failure during prepare is wrapped in UneatableException and rethrown, so signal is
	 * skipped.
	 */
	private boolean dataInjected(FlowRuntime runtime) {
		try {
			return runtime.prepare(executionId, params);
		} catch (Throwable e) {
			throw new UneatableException(e);
		}
	}

	@Override
	protected TraceType getTraceType() {
		return TraceType.EXE_SFP;
	}

	@Override
	public JobFactory getFactory() {
		return FACTORY;
	}
}
