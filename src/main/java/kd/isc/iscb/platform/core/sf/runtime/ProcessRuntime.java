/*
 * Creates, reloads and persists service-flow process instances stored as "isc_sf_proc_inst"
 * records, and writes their "isc_sf_proc_log" entries. A new instance gets a generated ID and a
 * number hashed from it. It also gets a FlowRuntime built from the parsed flow with its inputs,
 * data and properties, whose JSON is stored in "context_tag". loadRuntime rebuilds the runtime
 * from that JSON and attaches the record as the "$process" transient property. saveState works out
 * a ProcessState from the runtime or an error and rewrites the state, timing, digest and JSON.
 * setRunning, updateProgress and setFailed update the table directly with SQL.
 */
package kd.isc.iscb.platform.core.sf.runtime;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.script.ScriptContext;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.id.IDService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.IscRuntimeInfo;
import kd.isc.iscb.platform.core.connector.eas.Util;
import kd.isc.iscb.platform.core.connector.webapi.DynamicObjectContext;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.ServiceFlowEngine;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.task.TaskManager;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.i.AbstractSimpleDataType;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.core.Variable;
import kd.isc.iscb.util.flow.trace.FlowDebuggerResource;
import kd.isc.iscb.util.flow.trace.FlowDebuggerTrace;
import kd.isc.iscb.util.flow.trace.LineCollector;
import kd.isc.iscb.util.format.Format;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.core.Evaluator;
import kd.isc.iscb.util.trace.TraceTask;

public class ProcessRuntime implements Const {
	/**
	 * Rebuilds a stored instance by parsing the context_tag JSON and restoring it into the flow
	 * found by flow_id. The record and its state go into transient properties, and debugging is
	 * set up last from the restored properties.
	 */
	public static FlowRuntime loadRuntime(long id) {
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, "isc_sf_proc_inst");
		String text = obj.getString("context_tag");
		Map<String, Object> json = (Map<String, Object>) Json.toObject(text);
		Flow flow = ServiceFlowParser.getFlow(obj.getLong("flow_id"));
		FlowRuntime runtime = flow.fromJson(json);
		runtime.setTransientProperty("$process", new DynamicObjectContext(obj));
		runtime.setTransientProperty("PROCESS_STATE", obj.get("state"));

		prepareFlowDebugger(runtime);

		return runtime;
	}

	/**
	 * Requires a runtime that carries "$process", as set by loadRuntime; a runtime from
	 * newInstance has none, and ctx would then be null.
	 */
	public static DynamicObject getProcessObj(FlowRuntime runtime) {
		DynamicObjectContext ctx = (DynamicObjectContext) runtime.getTransientProperty("$process");
		return ctx.getDynamicObject();
	}

	public static DynamicObjectContext getProcessObjContext(FlowRuntime runtime) {
		return (DynamicObjectContext) runtime.getTransientProperty("$process");
	}

	/**
	 * Claims an instance for this server by setting it Running. The update applies only when the
	 * state still equals currentState, or is Interrupted or Failed, or is Running but was last
	 * modified before the deadline. The boolean reports whether exactly one row changed, so the
	 * caller knows if its claim took effect.
	 */
	public static boolean setRunning(long id, ProcessState currentState) {
		String sql = "UPDATE t_isc_sf_proc_inst SET fserver_instance=?, fstate=?,fmodified_time=?  where fid=? and (fstate=? or fstate = 'Interrupted' or fstate='"
				+ ProcessState.Failed + "' or (fstate='" + ProcessState.Running + "' and fmodified_time<?))";
		Connection cn = TX.getConnection("ISCB", false);
		try {
			Timestamp now = new Timestamp(System.currentTimeMillis());
			// For example, a Running row last modified 70 s ago matches the stale-run condition,
			// while one modified 30 s ago does not; updateProgress keeps live runs inside this
			// window.
			Timestamp deadline = new Timestamp(System.currentTimeMillis() - 65 * 1000);// 65s的现行逻辑
			int affected = DbUtil.executeUpdate(cn, sql,
					Arrays.asList(TaskManager.getInstanceId(), ProcessState.Running.name(), now, id, currentState.name(), deadline),
					Arrays.asList(Types.VARCHAR, Types.VARCHAR, Types.TIMESTAMP, Types.BIGINT, Types.VARCHAR, Types.TIMESTAMP));
			return affected == 1;
		} finally {
			DbUtil.close(cn, true);
		}
	}

	public static String getNumber(FlowRuntime runtime) {
		return D.s(runtime.getProperty("number"));
	}

	public static DynamicObject create(long flowId, Object[] inputs) {
		return create(flowId, inputs, Collections.<String, Object> emptyMap());
	}

	public static DynamicObject create(long flowId, Object[] inputs, Map<String, Object> data) {
		return create(flowId, inputs, data, Collections.<String, Object> emptyMap());
	}

	public static DynamicObject create(long flowId, Object[] inputs, Map<String, Object> data, Map<String, Object> properties) {
		return create(flowId, inputs, data, properties, 0L, null, null);
	}

	public static DynamicObject createProcById(long flowId, Object[] inputs, Map<String, Object> data, Map<String, Object> properties,
			long procInstId) {
		return createProcById(flowId, inputs, data, properties, 0L, null, null, procInstId);
	}

	/**
	 * Generates a fresh instance ID and delegates. The shorter create overloads reach here with no
	 * parent (0L and nulls).
	 */
	public static DynamicObject create(long flowId, Object[] inputs, Map<String, Object> data, Map<String, Object> properties, final long parent_proc_id, final String parent_execution_id, final String parent_execution_name) {
		final long procInstId = IDService.get().genLongId();
		return createProcById(flowId, inputs, data, properties, parent_proc_id, parent_execution_id, parent_execution_name, procInstId);
	}

	/**
	 * Fills the record in a fixed order: basic fields, then parent ids into properties, then the
	 * serialized runtime, user and time, and parent columns. It saves the record inside a NEW_SFP
	 * trace and only then increments the total service-flow count. The number here comes from
	 * Hash.longToDigital32, while the public newInstance uses Hash.mur32.
	 */
	private static DynamicObject createProcById(final long flowId, Object[] inputs, Map<String, Object> data,
			Map<String, Object> properties, final long parent_proc_id, final String parent_execution_id,
			final String parent_execution_name, final long procInstId) {
		final String number = Hash.longToDigital32(procInstId);

		final DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("isc_sf_proc_inst");

		setBasics(obj, flowId, number, procInstId);

		// Must run before setRuntimeContext so that the parent ids become runtime properties and
		// end up serialized into context_tag.
		properties = prepareParentProcProperties(properties, parent_proc_id, parent_execution_id);
		setRuntimeContext(flowId, inputs, data, procInstId, number, obj, properties);
		setUserAndTime(obj);
		setProcParent(obj, parent_proc_id, parent_execution_id, parent_execution_name);

		TraceStack.run(TraceType.NEW_SFP, obj, new TraceTask() {
			public void run() {
				Util.save(obj);
			}
		});

		IscRuntimeInfo.get().incServiceFlowTotalCount();

		return obj;
	}

	/**
	 * Acts only when a parent id is non-zero. A null or empty map is replaced with a new HashMap,
	 * which also avoids writing into the immutable emptyMap passed by the short create overloads.
	 * A non-empty caller map is modified in place.
	 */
	private static Map<String, Object> prepareParentProcProperties(
			Map<String, Object> properties, final long parent_proc_id,
			final String parent_execution_id) {
		if (parent_proc_id != 0L) {
	    if (properties == null || properties.isEmpty()) {
	    	properties = new HashMap<String, Object>(8);
	    }
	    properties.put("parent_proc_id", parent_proc_id);
	    properties.put("parent_execution_id", parent_execution_id);
    }
		return properties;
	}

	private static void setProcParent(final DynamicObject obj, final long parent_proc_id, final String parent_execution_id,
			final String parent_execution_name) {
		obj.set("parent_proc_id", parent_proc_id);
		obj.set("parent_execution_id", parent_execution_id);
		obj.set("parent_execution_name", StringUtil.trim(parent_execution_name, 50));
	}

	/**
	 * Builds a runtime only to serialize its JSON into context_tag. The object itself is
	 * discarded, and loadRuntime rebuilds it later from that text.
	 */
	private static void setRuntimeContext(final long flowId, Object[] inputs, Map<String, Object> data, final long procInstId,
      final String number, final DynamicObject obj, Map<String, Object> properties) {
	  FlowRuntime runtime = newInstance(flowId, procInstId, number, inputs, data);
	  setProperties(runtime, properties);
	  Map<String, Object> json = runtime.toJson();
	  obj.set("context_tag", Json.toString(json, true));
  }

	private static void setProperties(final FlowRuntime runtime, Map<String, Object> properties) {
	  if(properties != null) {
	  	for(Entry<String, Object>e : properties.entrySet()) {
	  		runtime.setProperty(e.getKey(), e.getValue());
	  	}
	  }
  }

	/**
	 * Builds a runtime with a fresh ID but creates no database record, so process-backed
	 * operations such as saveState have nothing to load for it.
	 */
	public static FlowRuntime newInstance(final long flowId, Object[] inputs, Map<String, Object> data) {
		final long procInstId = IDService.get().genLongId();
		final String number = Hash.mur32(procInstId);
		return newInstance(flowId, procInstId, number, inputs, data);
	}

	private static FlowRuntime newInstance(long flowId, final long procInstId, final String number, Object[] inputs,
			Map<String, Object> data) {
		Flow flow = ServiceFlowParser.getFlow(flowId);
		FlowRuntime runtime = flow.newInstance(String.valueOf(procInstId));

		runtime.setProperty("number", number);
		prepareFlowVariables(inputs, data, runtime);

		return runtime;
	}

	/**
	 * Debugging is enabled only when the "#DEBUG" property holds a value, which selects the
	 * LineCollector mode. It installs a debugger trace and attaches breakpoints. It also registers
	 * two evaluators: "#flush" saves the runtime as Running, and "#meta" returns the flow type,
	 * flow id, properties and current simple-type variables.
	 */
	private static void prepareFlowDebugger(final FlowRuntime runtime) {
		String mode = D.s(runtime.getProperty("#DEBUG"));
		if (mode == null) {
			return;
		}

		FlowDebuggerResource res = new FlowDebuggerResource(runtime.getFlow(), LineCollector.valueOf(mode));
		runtime.setFlowTrace(new FlowDebuggerTrace(res));

		res.attachBreakpoint(runtime);

		runtime.setTransientProperty("#flush", new Evaluator() {
			public Object eval(ScriptContext ctx) {
				saveState(D.l(runtime.getId()), runtime, ProcessState.Running);
				return "The process runtime is saved.";
			}
		});
		runtime.setTransientProperty("#meta", new Evaluator() {
			public Object eval(ScriptContext ctx) {
				Map<String, Object> meta = new LinkedHashMap<String, Object>();
				meta.put("type", "ServiceFlow");
				meta.put("flow", runtime.getFlow().getId());
				meta.put("properties", runtime.getProperties());
				Map<String, Object> vars = new LinkedHashMap<String, Object>(16);
				for (Variable var : runtime.getFlow().getVariables().values()) {
					if (var.getType() instanceof AbstractSimpleDataType) {
						Object value = runtime.get(var.getName());
						// Skips values that are maps or collections even when the declared
						// variable type is simple.
						if (!(value instanceof Map) && !(value instanceof Collection)) {
							vars.put(var.getName(), value);
						}
					}
				}
				meta.put("vars", vars);
				return meta;
			}
		});
	}

	private static void setBasics(final DynamicObject obj, final long flowId, final String number, final long procInstId) {
		obj.set("id", procInstId);
		obj.set("flow", flowId);
		obj.set("state", ProcessState.Created.name());
		obj.set("number", number);
	}

	/**
	 * data must not be null, since its entries are iterated directly. They are set as variables
	 * before runtime.prepare(inputs) runs.
	 */
	private static void prepareFlowVariables(Object[] inputs, Map<String, Object> data, FlowRuntime runtime) {
		for (Entry<String, Object> e : data.entrySet()) {
			runtime.set(e.getKey(), e.getValue());
		}
		runtime.prepare(inputs);
	}

	private static void setUserAndTime(final DynamicObject obj) {
		long user = D.l(RequestContext.get().getUserId());
		obj.set("creator", user);
		obj.set("modifier", user);

		Timestamp time = new Timestamp(System.currentTimeMillis());
		obj.set("created_time", time);
		obj.set("modified_time", time);
	}

	/**
	 * The state is derived from the runtime alone; a null runtime yields Failed.
	 */
	public static void saveState(long id, FlowRuntime runtime) {
		ProcessState state = getState(runtime, null);
		saveState(id, runtime, state);
	}

	/**
	 * Logs the error before saving. A TaskCancelException yields Terminated and a CONTROL log; any
	 * other error yields Failed and an ERROR log.
	 */
	public static void saveState(long id, FlowRuntime runtime, Throwable e) {
		saveErrorLog(id, e, null);
		ProcessState state = getState(runtime, e);
		saveState(id, runtime, state, e);
	}

	public static int saveState(long id, FlowRuntime runtime, ProcessState state) {
		return saveState(id, runtime, state, null);
	}

	/**
	 * If the first save throws, it retries once with that exception as the error, so its message
	 * is stored in error_message. A second failure propagates to the caller.
	 */
	public static int saveState(long id, FlowRuntime runtime, ProcessState state, Throwable err) {
		try {
			return innerSaveState(id, runtime, state, err);
		} catch (Throwable e) {
			return innerSaveState(id, runtime, state, e);
		}
	}

	private static int innerSaveState(long id, FlowRuntime runtime, ProcessState state, Throwable e) {
		// Runtimes the engine marks as having no process instance are never persisted. The -1
		// distinguishes this case from a saved JSON length.
		if (runtime != null && ServiceFlowEngine.withoutProcInst(runtime)) {
			return -1;
		}
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, "isc_sf_proc_inst");
		obj.set("state", state.name());

		long currentTime = System.currentTimeMillis();
		obj.set("modified_time", new Timestamp(currentTime));
		obj.set("modifier", D.l(RequestContext.get().getUserId()));
		obj.set("server_instance", TaskManager.getInstanceId());

		// Resetting on every save means only Failed or Complete saves with a runtime and a
		// positive created_time carry a duration.
		obj.set("exec_time", 0); // 优先重置
		if (ProcessState.Failed == state || ProcessState.Complete == state) {
			long createdTime = D.l(obj.getDate("created_time"));
			if (createdTime > 0 && runtime != null) {
				// The elapsed time is computed once from created_time and cached on the runtime,
				// so later saves reuse it. For example, a record created 1500 ms ago stores 1500.
				// Math.max keeps a recorded duration at least 1 ms.
				int total_elapsed = D.i(runtime.getProperty("total_elapsed"));
				if (total_elapsed == 0) {
					total_elapsed = (int) (System.currentTimeMillis() - createdTime);
					runtime.setProperty("total_elapsed", total_elapsed);
				}
				obj.set("exec_time", Math.max(total_elapsed, 1));
			}
		}

		if (e != null) {
			String cascadeMessage = StringUtil.getCascadeMessage(e);
			// The cascaded message of the error and its causes is trimmed to 83 characters before
			// storing.
			obj.set("error_message", StringUtil.trim(cascadeMessage, 83));
		}

		if (ProcessState.Complete == state) {// 如果是完成状态，则ferror_message字段置空
			obj.set("error_message", null);
		}

		// The returned value is the length of the stored JSON, or 0 when runtime is null.
		int length;
		if (runtime != null) {
			obj.set("context", StringUtil.trim(generateDigest(runtime), 100));

			String s = Json.toString(runtime.toJson(), true);
			obj.set("context_tag", s);
			length = s.length();
			obj.set("context_length", length);
		} else {
			obj.set("context", "...");
			length = 0;
		}

		SaveServiceHelper.save(new DynamicObject[] { obj });
		return length;
	}

	/**
	 * Returns "..." when the flow has no digest format and ".." when formatting fails, in which
	 * case a WARN log is also written. innerSaveState trims the result to 100 characters.
	 */
	public static String generateDigest(FlowRuntime runtime) {
		Format format = ServiceFlowParser.getProcessDigest(runtime.getFlow());
		if (format == null) {
			return "...";
		}
		return formatDigest(runtime, format);
	}

	private static String formatDigest(FlowRuntime runtime, Format format) {
		try {
			return format.translate(runtime);
		} catch (Exception e) {
			saveWarnLog(Long.parseLong(runtime.getId()), e, ResManager.loadKDString("流程摘要", "ProcessRuntime_0", "isc-iscb-platform-core"));
			return "..";
		}
	}

	public static ProcessState getState(FlowRuntime runtime) {
		return getState(runtime, null);
	}

	/**
	 * The order of checks decides the state. A cancel exception gives Terminated, and any other
	 * error, a null runtime or a suspended runtime gives Failed. Otherwise a terminated runtime
	 * gives Terminated and an unclosed one gives Waiting. A closed runtime flagged by
	 * setCancelling gives Terminated, and anything left is Complete.
	 */
	private static ProcessState getState(FlowRuntime runtime, Throwable e) {
		if (e instanceof TaskCancelException) {
			return ProcessState.Terminated;
		}
		if (e != null | (runtime == null || runtime.isSuspended())) {
			return ProcessState.Failed;
		}
		if (runtime.isTerminated()) {
			return ProcessState.Terminated;
		}
		if (!runtime.isClosed()) {
			return ProcessState.Waiting;
		}
		if (isCancelling(runtime)) {
			return ProcessState.Terminated;
		}
		return ProcessState.Complete;
	}

	private static boolean isCancelling(FlowRuntime runtime) {
		return D.x(runtime.getTransientProperty("is_cancelling"));
	}

	public static void setCancelling(FlowRuntime runtime) {
		runtime.setTransientProperty("is_cancelling", Boolean.TRUE);
	}

	public static int getCurrentLogTotalCount(FlowRuntime runtime) {
		return D.i(runtime.getTransientProperty("CURRENT_TOTAL_COUNT"));
	}

	/**
	 * Increments the transient counter that getCurrentLogTotalCount reads. Being transient, it
	 * lives only on this runtime object.
	 */
	public static int increaseLogCountAndGet(FlowRuntime runtime) {
		final String k = "CURRENT_TOTAL_COUNT";
		int logCount = D.i(runtime.getTransientProperty(k));
		logCount += 1;
		runtime.setTransientProperty(k, logCount);
		return logCount;
	}

	public static void saveControlLog(long procInstId, String text) {
		saveLog(procInstId, "CONTROL", text);
	}

	/**
	 * Cancellation is logged as CONTROL rather than ERROR, matching getState's Terminated for the
	 * same exception.
	 */
	public static void saveErrorLog(long procInstId, Throwable e, String node) {
		if (e instanceof TaskCancelException) {
			saveLog(procInstId, "CONTROL", toString(node, e));
		} else {
			saveLog(procInstId, "ERROR", toString(node, e));
		}
	}

	private static void saveLog(long procInstId, String type, String text) {
		DynamicObject obj = buildNewProcLog(procInstId, type, text);
		SaveServiceHelper.save(new DynamicObject[] { obj });
	}

	/**
	 * content receives the text trimmed by StringUtil.trim to 50. The full text goes to
	 * content_tag only when longer than 50 characters; for example, 120 characters fill
	 * content_tag while content holds the trimmed form.
	 */
	private static DynamicObject buildNewProcLog(long procInstId, String type, String text) {
		final DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("isc_sf_proc_log");
		obj.set("host", StringUtil.trim(NetUtil.getServerId(), 50));
		obj.set("proc_inst", procInstId);
		obj.set("type", type);
		obj.set("content", StringUtil.trim(text, 50));

		if (text != null && text.length() > 50) {
			obj.set("content_tag", text);
		}

		obj.set("created_time", new Timestamp(System.currentTimeMillis()));
		return obj;
	}

	/**
	 * Builds one ERROR log per id with the same text and saves all of them in a single call.
	 */
	public static void batchSaveErrorLog(List<Long> procInstIds, String text) {
		List<DynamicObject> list = new ArrayList<DynamicObject>(procInstIds.size());
		for (Long procInstId : procInstIds) {
			DynamicObject obj = buildNewProcLog(procInstId, "ERROR", text);
			list.add(obj);
		}
		SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
	}

	public static void saveWarnLog(long procInstId, Throwable e, String node) {
		saveLog(procInstId, "WARN", toString(node, e));
	}

	public static void saveInfoLog(long procInstId, String text) {
		saveLog(procInstId, "INFO", text);
	}

	/**
	 * A node name is prefixed with a full-width colon, and IscBizException data is appended after
	 * a blank line.
	 */
	private static String toString(String node, Throwable e) {
		String text = StringUtil.toString(e);
		if (node != null) {
			text = node + "：" + text;
		}
		if (e instanceof IscBizException) {
			text += "\r\n\r\n" + ((IscBizException) e).getData();
		}
		return text;
	}

	/**
	 * Touches fmodified_time only while the row is Running, which keeps setRunning's 65-second
	 * stale condition from matching a live run. Returns false when the row is not Running.
	 */
	public static boolean updateProgress(FlowRuntime runtime) {
		long procInstId = D.l(runtime.getId());
		String sql = "UPDATE t_isc_sf_proc_inst SET fmodified_time=? where fid=? and fstate=?";
		Connection cn = TX.getConnection("ISCB", false);
		try {
			Timestamp now = new Timestamp(System.currentTimeMillis());
			int affected = DbUtil.executeUpdate(cn, sql, Arrays.asList(now, procInstId, ProcessState.Running.name()),
					Arrays.asList(Types.TIMESTAMP, Types.BIGINT, Types.VARCHAR));
			return affected == 1;
		} finally {
			DbUtil.close(cn, true);
		}
	}

	/**
	 * Logs the error, then marks the row Failed by SQL whatever its current state. Unlike
	 * saveState, it neither loads the record nor stores runtime JSON, exec_time or digest.
	 */
	public static void setFailed(long procInstId, Throwable err) {
		saveErrorLog(procInstId, err, null);
		String sql = "UPDATE t_isc_sf_proc_inst  SET fmodified_time=?, fstate=?, fserver_instance=?,ferror_message=? WHERE fid=?";
		Connection cn = TX.__getAloneConnection("ISCB", false, "t_isc_sf_proc_inst");
		try {
			Timestamp now = new Timestamp(System.currentTimeMillis());
			String state = ProcessState.Failed.name();
			String server_instance = TaskManager.getInstanceId();
			String error_message = StringUtil.trim(StringUtil.getCascadeMessage(err), 83);
			DbUtil.executeUpdate(cn, sql, Arrays.asList(now, state, server_instance, error_message, procInstId),
					Arrays.asList(Types.TIMESTAMP, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.BIGINT));
		} finally {
			DbUtil.close(cn, true);
		}
	}
}
