/*
 * Keeps event subscriptions keyed by event name. A row with a nonzero fproc_inst ties a waiting
 * execution to the variable that will receive the event data; a row with fproc_inst 0 marks a flow
 * that starts on the event. raise reads the enabled rows for an event and either starts a new
 * instance of the released flow or submits an EventWaitingJob carrying the row id and execution
 * id. The disable, enable and delete methods work by flow id; raise only sees rows whose fenable
 * is '1'.
 */
package kd.isc.iscb.platform.core.sf.runtime.n;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.db.tx.TX;
import kd.bos.id.IDService;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.sf.ServiceFlowEngine;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.runtime.EventWaitingJob;
import kd.isc.iscb.platform.core.sf.runtime.ProcessState;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Execution;

/**
 * 等待事件的登记（t_isc_sf_waiting_data）：等待事件的节点执行登记所等的事件，事件发生时由 EventWaitingJob 继续其流程。
 * 流程重新发布时，先停用该流程的登记，新版本仍等待的事件由其触发器重新启用，其余删除。
 */
public class EventWaitingUtil {
	private static final String TABLE = "t_isc_sf_waiting_data";

	/**
	 * 事件附带的字段要求：事件携带整条数据，不另要求字段
	 */
	public static Map<String, Object> initRequiresMap(Map<String, Object> item) {
		// Every call returns a new mutable TreeMap, so callers can fill it without sharing state.
		return new TreeMap<String, Object>();
	}

	/**
	 * 登记执行 e 等待事件 event，事件数据写入变量 var
	 */
	public static void register(Execution e, long flowId, String event, String var, long jobMutex, int priority) {
		// New rows are enabled from the start; fid comes from IDService, and the runtime id is
		// converted with D.l to fit the BIGINT column.
		String sql = "INSERT INTO " + TABLE + " (fid, fflow_id, fevent, fproc_inst, fexecution_id, fvar, fjob_mutex, "
				+ "fpriority, fenable, fcreated_time) VALUES (?, ?, ?, ?, ?, ?, ?, ?, '1', ?)";
		// The type list must match the value list position for position; the execution id and the
		// variable name go in as VARCHAR.
		update(sql, D.asList(IDService.get().genLongId(), flowId, event, D.l(e.getRuntime().getId()), e.getId(), var,
				jobMutex, priority, new Timestamp(System.currentTimeMillis())),
				D.asList(Types.BIGINT, Types.BIGINT, Types.VARCHAR, Types.BIGINT, Types.VARCHAR, Types.VARCHAR,
						Types.BIGINT, Types.INTEGER, Types.TIMESTAMP));
	}

	/**
	 * 登记流程由事件 event 启动（没有流程实例的登记）；已有的启动登记先删除
	 */
	public static void registerStarter(long flowId, String event, String var) {
		// Deleting first means this method leaves at most one starter row per flow, so registering
		// again replaces the event instead of adding a second one.
		deleteStarters(flowId);
		// fproc_inst 0 is the marker that raise uses to start a new instance rather than resume
		// one; the execution id, mutex and priority columns are not set.
		update("INSERT INTO " + TABLE + " (fid, fflow_id, fevent, fproc_inst, fvar, fenable, fcreated_time) "
				+ "VALUES (?, ?, ?, 0, ?, '1', ?)",
				D.asList(IDService.get().genLongId(), flowId, event, var, new Timestamp(System.currentTimeMillis())),
				D.asList(Types.BIGINT, Types.BIGINT, Types.VARCHAR, Types.VARCHAR, Types.TIMESTAMP));
	}

	public static void deleteStarters(long flowId) {
		update("DELETE FROM " + TABLE + " WHERE fflow_id = ? AND fproc_inst = 0", D.asList(flowId),
				D.asList(Types.BIGINT));
	}

	/**
	 * 事件发生：每个等待它的执行各提交一个作业继续流程，由它启动的流程各启动一个实例（事件数据为输入）。
	 * 返回继续和启动的数目。
	 */
	public static int raise(String event, Object data) {
		String sql = "SELECT fid, fflow_id, fproc_inst, fexecution_id, fvar, fjob_mutex, fpriority FROM " + TABLE
				+ " WHERE fevent = ? AND fenable = '1'";
		List<DataRow> rows;
		// The rows are read and the connection is closed before any job is submitted or any flow
		// is started.
		Connection cn = TX.getConnection("ISCB", true);
		try {
			rows = DbUtil.executeList(cn, sql, D.asList(event), D.asList(Types.VARCHAR));
		} finally {
			DbUtil.close(cn);
		}
		for (DataRow row : rows) {
			long procInstId = D.l(row.get("fproc_inst"));
			if (procInstId == 0) {
				// A starter row resolves the released flow from the stored flow id, and the event
				// data becomes the only input argument.
				ServiceFlowEngine.createAndStart(ServiceFlowParser.findReleasedFlowId(D.l(row.get("fflow_id"))),
						new Object[] { data });
				continue;
			}
			// The resumed execution receives the event data under the variable name recorded at
			// registration.
			Map<String, Object> values = Collections.singletonMap(D.s(row.get("fvar")), data);
			// The job gets the waiting row id together with the execution id, mutex and priority
			// stored at registration; its title is "[E] " followed by the event.
			JobEngine.submit(new EventWaitingJob(procInstId, "[E] " + event, D.l(row.get("fid")),
					D.s(row.get("fexecution_id")), values, D.l(row.get("fjob_mutex")), D.i(row.get("fpriority"))));
		}
		// This counts every matched row, starters and waiters alike; 0 means nothing was
		// registered for the event.
		return rows.size();
	}

	public static void delete(long waitingId) {
		update("DELETE FROM " + TABLE + " WHERE fid = ?", D.asList(waitingId), D.asList(Types.BIGINT));
	}

	/**
	 * 删除流程中已不在等待的实例的登记
	 */
	public static void detachEvents(long flowId) {
		// A row is removed when its instance is not in the Waiting state; the state is compared by
		// the enum constant's name.
		update("DELETE FROM " + TABLE + " WHERE fflow_id = ? AND fproc_inst NOT IN "
				+ "(SELECT fid FROM t_isc_sf_proc_inst WHERE fstate = '" + ProcessState.Waiting + "')",
				D.asList(flowId), D.asList(Types.BIGINT));
	}

	public static void disableEvents(long flowId) {
		// This disables every row of the flow, starters and waiters alike, and raise skips them
		// until enableEvents turns them back on.
		update("UPDATE " + TABLE + " SET fenable = '0' WHERE fflow_id = ?", D.asList(flowId), D.asList(Types.BIGINT));
	}

	/**
	 * 重新启用流程中等待事件 event 的登记
	 */
	public static void enableEvents(long flowId, String event) {
		// Rows are matched by flow and event only, so all instances of the flow waiting on that
		// event come back together.
		update("UPDATE " + TABLE + " SET fenable = '1' WHERE fflow_id = ? AND fevent = ?", D.asList(flowId, event),
				D.asList(Types.BIGINT, Types.VARCHAR));
	}

	public static void deleteDisabledEvents(long flowId) {
		// This must run after the enableEvents calls, or rows that are still wanted are deleted as
		// well.
		update("DELETE FROM " + TABLE + " WHERE fflow_id = ? AND fenable = '0'", D.asList(flowId),
				D.asList(Types.BIGINT));
	}

	private static void update(String sql, List<?> params, List<Integer> types) {
		// Every write goes to the ISCB data source; the parameters and types are positional lists
		// of the same length.
		DbUtil.executeUpdate("ISCB", sql, params, types);
	}
}
