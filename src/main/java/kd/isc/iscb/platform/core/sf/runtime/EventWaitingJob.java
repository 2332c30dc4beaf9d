/*
 * Job that resumes one waiting execution. It carries the waiting record id, the execution id and
 * the data, writes them into the job parameters, and reads them back when FACTORY restores the
 * job. In doJob it hands the data to the execution, deletes the waiting record and signals the
 * execution.
 */
package kd.isc.iscb.platform.core.sf.runtime;

import java.util.Map;

import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.sf.runtime.n.EventWaitingUtil;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.FlowRuntime;

/**
 * 等待事件的节点收到事件后，把事件数据交给等待中的执行并继续运行流程。
 */
public final class EventWaitingJob extends AbstractProcessJob {
	public static final JobFactory FACTORY = new ProcessJobFactory("SF_EVENT_WAITING", EventWaitingJob::new);

	private final long waitingId;
	private final String executionId;
	private final Object data;

	/**
	 * @param waitingId 等待登记（t_isc_sf_waiting_data）的 id，流程继续后删除
	 * @param data 交给执行的变量值（变量名 → 值）
	 */
	public EventWaitingJob(long procInstId, String title, long waitingId, String executionId, Object data,
			long jobMutex, int priority) {
		// The expected state is Waiting, and the job is never light.
		super(procInstId, title, ProcessState.Waiting, false, jobMutex, priority);
		this.waitingId = waitingId;
		this.executionId = executionId;
		this.data = data;
	}

	EventWaitingJob(String title, Map<String, Object> params) {
		super(title, params);
		this.waitingId = D.l(params.get("waitingId"));
		this.executionId = D.s(params.get("executionId"));
		this.data = params.get("data");
	}

	@Override
	protected Map<String, Object> getParamMap() {
		Map<String, Object> map = super.getParamMap();
		// These keys must match the ones read by the restoring constructor.
		map.put("waitingId", waitingId);
		map.put("executionId", executionId);
		map.put("data", data);
		return map;
	}

	@Override
	protected void doJob(FlowRuntime runtime) {
		// When prepare returns false nothing happens: the waiting record stays and the execution
		// is not signalled.
		if (runtime.prepare(executionId, data)) {
			EventWaitingUtil.delete(waitingId);
			runtime.signal(executionId);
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
