/*
 * Base for jobs that resume a service-flow process instance described by id, expected state, light
 * flag, mutex and priority; these round-trip through the JSON param string and the map
 * constructor. run opens a connection pool and loads the flow runtime. It proceeds only when the
 * runtime's stored PROCESS_STATE matches the job's state and the runtime is neither closed nor
 * terminated. It then may take a distributed lock on pushed data, claims the instance as running,
 * applies license checks and calls the subclass doJob inside a trace scope, saving state
 * afterwards. Errors are saved against the instance, and the pool is disposed and dropped-log
 * counts are noted whether or not an error escapes.
 */
package kd.isc.iscb.platform.core.sf.runtime;

import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.isc.iscb.platform.core.IscRuntimeInfo;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ischub.eventlog.EventLogExtendInfo;
import kd.isc.iscb.platform.core.dc.DataCopyThread;
import kd.isc.iscb.platform.core.dc.e.DataCopyParam;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.platform.core.sf.FlowStarter;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.ServiceFlowEngine;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.n.EventStarterParser;
import kd.isc.iscb.platform.core.sf.parser.n.MessageStarterParser;
import kd.isc.iscb.platform.core.sf.res.DataSourceResource;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.except.UneatableException;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.trace.TraceTask;

public abstract class AbstractProcessJob implements Job {
	private long procInstId;
	private String title;
	private ProcessState state;
	private boolean isLight;
	private long jobMutex;
	private int priority;
	/**
	 * Set by runServiceFlow and null until then, which is why handleOmittedErrorLogs checks it.
	 */
	private transient FlowRuntime runtime;

	protected AbstractProcessJob(long procInstId, String title, ProcessState state, boolean isLight, long jobMutex,
			int priority) {
		this.procInstId = procInstId;
		this.title = title;
		this.state = state;
		this.isLight = isLight;
		this.jobMutex = jobMutex;
		this.priority = priority;
	}

	/**
	 * Inverse of getParam, reading the same keys it writes; state must be a ProcessState name or
	 * valueOf throws.
	 */
	protected AbstractProcessJob(String title, Map<String, Object> params) {
		this.title = title;
		this.procInstId = D.l(params.get("id"));
		this.state = ProcessState.valueOf(D.s(params.get("state")));
		this.isLight = D.x(params.get("light"));
		this.jobMutex = D.l(params.get("job_mutex"));
		this.priority = D.i(params.get("priority"));
	}

	@Override
	public final boolean isLightTask() {
		return isLight;
	}

	@Override
	public int getPriority() {
		return priority;
	}

	@Override
	public final long getOwnerId() {
		return procInstId;
	}

	@Override
	public String getParam() {
		// Subclass entries are added first and the base keys are written after, so a subclass key
		// with the same name is overwritten.
		Map<String, Object> params = getParamMap();
		params.put("id", procInstId);
		params.put("state", state);
		params.put("light", isLight);
		params.put("job_mutex", jobMutex);
		params.put("priority", priority);
		return Json.toString(params, true);
	}

	@Override
	public long getMutex() {
		return jobMutex;
	}

	protected Map<String, Object> getParamMap() {
		return new LinkedHashMap<String, Object>(8);
	}

	public final long getProcInstId() {
		return procInstId;
	}

	public final ProcessState getState() {
		return state;
	}

	@Override
	public final String getTitle() {
		return title;
	}

	@Override
	public final void run() {
		DataSourceResource.createConnectionPool();
		try {
			runServiceFlow();
		} catch (Throwable e) {// 包括异常及错误
			// handleError may rethrow an UneatableException; the finally block still disposes the
			// pool and notes dropped logs.
			handleError(e);
			return;
		} finally {
			DataSourceResource.disposeConnectionPool();
			handleOmittedErrorLogs();
		}
	}

	private void handleOmittedErrorLogs() {
		if (runtime == null) {
			return;
		}
		// The count of logs produced minus the flow's log_record_count attribute, e.g. 1200
		// produced with the attribute at 1000 records 200 as dropped; zero or less writes nothing.
		int omitted = ProcessRuntime.getCurrentLogTotalCount(runtime)
				- D.i(runtime.getFlow().getAttribute("log_record_count"));
		if (omitted > 0) {
			ProcessRuntime.saveInfoLog(procInstId, String.format(ResManager
					.loadKDString("由于日志最大数量限制，有%s条日志被丢弃。", "AbstractProcessJob_2", "isc-iscb-platform-core"), omitted));
		}
	}

	private void handleError(Throwable e) throws UneatableException {
		// State and error are saved before deciding; an UneatableException propagates without
		// incrementing the failed-flow counter.
		ProcessRuntime.saveState(procInstId, runtime, e);
		if (e instanceof UneatableException) {
			throw (UneatableException) e;
		}
		IscRuntimeInfo.get().incServiceFlowFailedCount();
	}

	private void runServiceFlow() {
		runtime = ProcessRuntime.loadRuntime(procInstId);
		String state = D.s(runtime.getTransientProperty("PROCESS_STATE"));
		// A stored state that differs from the job's state makes this a stale job that does
		// nothing; a closed runtime also falls through with no work.
		if (this.state.name().equals(state)) {
			if (runtime.isClosed()) {
			} else if (runtime.isTerminated()) {
				return;
			} else {
				String key = getPushedDataLock();
				if (key != null) {
					doJobWithDataLock(key);
				} else {
					doJob();
				}
			}
		}
	}

	private void doJobWithDataLock(String key) {
		try (DLock lock = DLock.create(key).fastMode()) {
			// tryLock does not wait; if another job holds the lock on the same pushed data, this
			// job is resubmitted for DataCopyThread's next schedule time instead of blocking.
			if (lock.tryLock()) {
				doJob();
			} else {
				JobEngine.submit(this, DataCopyThread.nextScheduleTime());
			}
		}
	}

	private String getPushedDataLock() {
		// Only event and message starters carry pushed data, and the lock key is derived from the
		// variable they assign; other starters yield null, meaning no lock.
		FlowStarter starter = ServiceFlowParser.getStarter(runtime.getFlow());
		if (starter instanceof EventStarterParser.EventStarter) {
			String varName = ((EventStarterParser.EventStarter) starter).getVarName();
			return DataCopyParam.getPushedDataLock(runtime.get(varName));
		}
		if (starter instanceof MessageStarterParser.MessageStarter) {
			String varName = ((MessageStarterParser.MessageStarter) starter).getAssignValName();
			return DataCopyParam.getPushedDataLock(runtime.get(varName));
		}
		return null;
	}

	private void doJob() {
		// setRunning acts as a claim on the instance; if it fails the same job is resubmitted
		// three minutes later (1000 * 60 * 3 = 180000 ms).
		if (ProcessRuntime.setRunning(procInstId, state)) {
			runtime.setLoggerLevel(ServiceFlowParser.getLogLevel(runtime.getFlow()));
			ScheduleManager.submit(new ProcessProgress(runtime), 13);
			// The license flag is pushed only for the flow's execution, and the pop in finally
			// keeps push and pop paired even when the flow throws.
			ConnectionManager.pushResLicense(getResourceLicense());
			try {
				executeServiceFlowJob(runtime);
			} finally {
				ConnectionManager.popResLicense();
			}
			// Reached only on normal return; exceptions travel up to run and are saved by
			// handleError.
			ProcessRuntime.saveState(procInstId, runtime);
		} else {
			JobEngine.submit(this, new Timestamp(System.currentTimeMillis() + 1000 * 60 * 3));
		}
	}

	private boolean getResourceLicense() {
		long flowId = ServiceFlowParser.getServiceFlowId(runtime.getFlow());
		// A hub trigger carrying a license short-circuits, skipping the per-flow resource license
		// lookup.
		return triggerByHubAndHasLicense() || IscLicenseUtil.resHasLicense("isc_service_flow", flowId);
	}

	private boolean triggerByHubAndHasLicense() {
		EventLogExtendInfo hubExtendInfo = getExtendInfo();
		return hubExtendInfo != null && hubExtendInfo.hasLicense();
	}

	private EventLogExtendInfo getExtendInfo() {
		Object prop = runtime.getProperty("$event_ext_info");
		if (prop == null) {
			return null;
		}
		if (prop instanceof Map) {
			return new EventLogExtendInfo((Map<String, Object>) prop);
		}
		if (prop instanceof EventLogExtendInfo) {
			return (EventLogExtendInfo) prop;
		}
		// Only a Map or an EventLogExtendInfo is accepted as the event extension property.
		throw new IllegalArgumentException("unsupport type:" + prop.getClass());
	}

	private void executeServiceFlowJob(final FlowRuntime runtime) {
		// The Pro license check is skipped when a resource license is active or every data source
		// in the flow is free.
		if (!ConnectionManager.hasResLicense() && !isDataSourceFree(runtime)) {
			// 非解决方案资源要求必须Pro及以上版本
			IscLicenseUtil.check_PRO_ISCB_License();
		}
		DynamicObject proc = ProcessRuntime.getProcessObj(runtime);
		TraceStack.run(getTraceType(), proc, new TraceTask() {
			@Override
			public void run() {
				ServiceFlowEngine.checkDisableTrace(runtime);
				SignalManager.registerTask(runtime.getId());
				long start = System.currentTimeMillis();
				try {
					doJob(runtime);
				} catch (TaskCancelException e) {
					// Cancellation terminates the runtime before rethrowing, so the state saved
					// afterwards reflects termination.
					runtime.terminate();
					throw e;
				} finally {
					SignalManager.unregisterTask(runtime.getId());
					// elapsed holds this run only, while total_elapsed accumulates across runs,
					// e.g. an earlier 500 ms plus 200 ms now gives 700.
					long totalElapsed = D.l(runtime.getProperty("total_elapsed"));
					long elapsed = System.currentTimeMillis() - start;
					runtime.setProperty("elapsed", elapsed);
					runtime.setProperty("total_elapsed", totalElapsed + elapsed);
				}
			}
		});

	}

	/**
	 * Also true when the flow has no data source resources at all.
	 */
	private boolean isDataSourceFree(FlowRuntime runtime) {
		Flow flow = runtime.getFlow();
		for (Resource res : ServiceFlowParser.getResources(flow).values()) {
			if (res instanceof DataSourceResource) {
				boolean isFree = ((DataSourceResource) res).eval(null).isFree();
				if (!isFree) {
					return false;
				}
			}
		}
		return true;
	}

	protected abstract TraceType getTraceType();

	protected abstract void doJob(FlowRuntime runtime);
}
