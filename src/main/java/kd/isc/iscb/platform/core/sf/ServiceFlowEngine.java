/*
 * Creates service flow instances and runs them either asynchronously through the job engine or
 * synchronously in the caller's thread. Both paths go through create, which checks the release id,
 * loads the parsed flow and routes the data pushed to event and message starters into a variable.
 * They then go through newJob, which builds a ProcessExecuteJob starting from the Created state
 * with the mutex and priority of the flow. onCompleted links a finished child flow back to its
 * parent by submitting a delayed signal job that carries the child's outputs.
 */
package kd.isc.iscb.platform.core.sf;

import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.sf.parser.n.EventStarterParser;
import kd.isc.iscb.platform.core.sf.parser.n.MessageStarterParser;
import kd.isc.iscb.platform.core.sf.runtime.ProcessExecuteJob;
import kd.isc.iscb.platform.core.sf.runtime.ProcessRuntime;
import kd.isc.iscb.platform.core.sf.runtime.ProcessSignalJob;
import kd.isc.iscb.platform.core.sf.runtime.ServiceFlowProcess;
import kd.isc.iscb.platform.core.sf.runtime.ProcessState;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.trace.TraceManager;

/**
 * 启动服务流程：新建流程实例（状态 Created），再提交运行实例的后台作业，或在当前线程中同步运行它。
 */
public class ServiceFlowEngine implements Const {

	/**
	 * @param releasedId 已发布流程（isc_service_flow_r）的 id
	 * @param args 按顺序对应流程的输入变量；事件、消息启动的流程为推送的数据
	 * @return 新实例的 id、编号和状态
	 */
	public static Object createAndStart(long releasedId, Object[] args) {
		// No parent: parentProcId 0 and null execution fields, the same values onCompleted treats
		// as having no parent.
		return start(releasedId, args, 0L, null, null);
	}

	/**
	 * 启动流程；有父流程时，本流程结束后父流程中发起它的执行继续运行。
	 */
	public static Map<String, Object> start(long releasedId, Object[] args, long parentProcId, String parentExecId,
			String parentExecName) {
		// The instance is created before the job is submitted, so the returned state is the one
		// read right after creation, not a later one.
		DynamicObject proc = create(releasedId, args, parentProcId, parentExecId, parentExecName);
		// Submission does not wait for the job, so the caller gets the id and number while the
		// flow may still be running.
		JobEngine.submit(newJob(releasedId, proc));
		Map<String, Object> result = new LinkedHashMap<String, Object>(4);
		result.put(ID, proc.getLong("id"));
		result.put(NUMBER, proc.getString("number"));
		result.put(STATE, proc.getString(STATE));
		return result;
	}

	/**
	 * 同步运行流程：新实例在当前线程中运行，结束后返回其输出变量；未运行完成（失败、等待等）时报错。
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> execute(long releasedId, Object[] args) {
		DynamicObject proc = create(releasedId, args, 0L, null, null);
		// run is called directly instead of being submitted, so the flow runs in this thread and
		// this method blocks until the job returns.
		newJob(releasedId, proc).run();
		// Reads the instance back by id after the run to get its final state, error message and
		// outputs.
		Map<String, Object> info = (Map<String, Object>) ServiceFlowProcess.SERVICE_FLOW_PROCESS.call(null,
				new Object[] { proc.getLong("id") });
		// Any state other than Complete throws with the instance number and state, followed by the
		// error message, or by an empty text when there is none.
		if (!ProcessState.Complete.name().equals(info.get(STATE))) {
			throw new IscBizException(String.format(ResManager.loadKDString("服务流程实例（%1$s）未运行完成，状态：%2$s。%3$s",
					"ServiceFlowEngine_1", "isc-iscb-platform-core", new Object[0]), info.get(NUMBER), info.get(STATE),
					D.s(info.get("error_message")) == null ? "" : info.get("error_message")));
		}
		return (Map<String, Object>) info.get("outputs");
	}

	private static DynamicObject create(long releasedId, Object[] args, long parentProcId, String parentExecId,
			String parentExecName) {
		// An id of 0 is rejected as unreleased before any parsing.
		if (releasedId == 0) {
			throw new IscBizException(ResManager.loadKDString("服务流程未发布。", "ServiceFlowEngine_0",
					"isc-iscb-platform-core", new Object[0]));
		}
		Flow flow = ServiceFlowParser.getFlow(releasedId);
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		// Only event and message starters give a variable. Other starters give null, and their
		// args remain input variables.
		String var = getStarterVar(ServiceFlowParser.getStarter(flow));
		if (var != null) {
			// 事件、消息启动的流程：推送的数据写入启动节点的赋值变量
			data.put(var, args.length == 0 ? null : args[0]);
			// Args are cleared so the pushed data is not also bound to input variables. For
			// example, args [order] with variable payload give data {payload: order} and no args.
			args = new Object[0];
		}
		return ProcessRuntime.create(releasedId, args, data, null, parentProcId, parentExecId, parentExecName);
	}

	private static ProcessExecuteJob newJob(long releasedId, DynamicObject proc) {
		Flow flow = ServiceFlowParser.getFlow(releasedId);
		// The title is the instance number followed by the flow title in full-width parentheses,
		// for example "SF-001（Order sync）".
		return new ProcessExecuteJob(proc.getLong("id"), proc.getString("number") + "（" + flow.getAttribute(TITLE) + "）",
				ProcessState.Created, false, ServiceFlowParser.getMutex(flow), ServiceFlowParser.getPriority(flow));
	}

	private static String getStarterVar(FlowStarter starter) {
		if (starter instanceof EventStarterParser.EventStarter) {
			return ((EventStarterParser.EventStarter) starter).getVarName();
		}
		if (starter instanceof MessageStarterParser.MessageStarter) {
			return ((MessageStarterParser.MessageStarter) starter).getAssignValName();
		}
		return null;
	}

	/**
	 * 子流程结束：把它的输出变量交给父流程中等待的执行，由作业继续父流程。
	 */
	static void onCompleted(Execution e) {
		FlowRuntime runtime = e.getRuntime();
		long parentId = D.l(runtime.getProperty("parent_proc_id"));
		// Top-level flows (parent id 0) and runs without a saved instance have no parent to
		// resume.
		if (parentId == 0L || withoutProcInst(runtime)) {
			return;
		}
		Map<String, Object> outputs = new LinkedHashMap<String, Object>();
		// Only declared output variables are copied, in declared order. For example, outputs
		// [total] give {total: current value}.
		for (String name : ServiceFlowParser.getOutputVariables(runtime.getFlow())) {
			outputs.put(name, runtime.get(name));
		}
		// Identifies which waiting execution in the parent receives the outputs.
		String execId = D.s(runtime.getProperty("parent_execution_id"));
		Flow flow = runtime.getFlow();
		// a second later: the parent has then saved itself as Waiting, which the signal job requires
		JobEngine.submit(new ProcessSignalJob(parentId, "[S] " + ProcessRuntime.getNumber(runtime), execId, outputs,
				ServiceFlowParser.getMutex(flow), ServiceFlowParser.getPriority(flow)),
				new Timestamp(System.currentTimeMillis() + 1000));
	}

	/**
	 * 运行时属性 light 为真的流程，其后台作业按轻量任务运行
	 */
	public static boolean isLight(Execution e) {
		return D.x(e.getRuntime().getProperty("light"));
	}

	/**
	 * 不保存流程实例（运行时属性 NO_PROC_INST）
	 */
	public static boolean withoutProcInst(FlowRuntime runtime) {
		return D.x(runtime.getProperty(RUNTIME_PROP_NO_PROC_INST));
	}

	/**
	 * 流程设置了忽略跟踪时，本次运行不记录跟踪
	 */
	public static void checkDisableTrace(FlowRuntime runtime) {
		// When the attribute is not set, tracing is left as it is.
		if (D.x(runtime.getFlow().getAttribute(DISABLE_TRACE))) {
			TraceManager.disableTrace();
		}
	}
}
