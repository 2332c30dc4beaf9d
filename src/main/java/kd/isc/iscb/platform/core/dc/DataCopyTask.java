/*
 * Creates execution records for a trigger, queues them on the job engine or runs them on the
 * caller's thread, and records how they ended. create saves a record in state C. From there, start
 * queues a DataCopyJob, while execute claims the record through DataCopyTaskState.setStarting and
 * calls run. run drives a DataCopyRunner with a heartbeat, then setSuccess or setFailed hands the
 * runner's counter to saveResult, which also sends the notices. Row failures go to
 * isc_data_copy_exec_log through saveErrorLog and insertLog in state F. A later redo moves a log
 * row to O, S or F again through setLogState.
 */
package kd.isc.iscb.platform.core.dc;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.id.IDService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.cache.data.DataCopySchema;
import kd.isc.iscb.platform.core.cache.data.DataCopyTrigger;
import kd.isc.iscb.platform.core.cache.data.DataSource;
import kd.isc.iscb.platform.core.dc.e.DataCopyParam;
import kd.isc.iscb.platform.core.dc.e.DataCopyRunner;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.util.MessageSender;
import kd.isc.iscb.util.connector.TableUtil;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.io.Counter;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 数据集成任务：创建执行记录（isc_data_copy_execution）、启动或同步执行、记录结果和失败行的执行日志。
 * 也是宿主调度的任务类：参数 trigger 为启动方案ID。
 */
public class DataCopyTask extends AbstractTask {

	/**
	 * How a run was started; the name is stored in init_type. A null type is stored as MANUAL, and
	 * only TIMER runs are ever skipped by create.
	 */
	public enum InitType {
		MANUAL, TIMER, EVENT, PUSH, API_ASYN, API_SYNC, SF_ASYN, SF_SYNC, AUTO_COM, MANUAL_COM
	}

	/**
	 * Entity of one run of a trigger; its table is t_isc_data_copy_execution, which the SQL below
	 * reads and updates.
	 */
	private static final String EXECUTION = "isc_data_copy_execution";
	/**
	 * Entity of the failed-row log of a run; its table is t_isc_data_copy_exec_log.
	 */
	private static final String EXEC_LOG = "isc_data_copy_exec_log";

	/**
	 * Entry point of the host scheduler. The trigger id comes from the "trigger" parameter, and
	 * the run is created as TIMER with no parameters, so it is skipped (null) while an earlier run
	 * of the same trigger is still in C, W or R.
	 */
	@Override
	public void execute(RequestContext ctx, Map<String, Object> params) {
		DynamicObject trigger = DataCopyTrigger.get(D.l(params.get("trigger")));
		DynamicObject execution = create(trigger, null, InitType.TIMER);
		if (execution != null) {
			start(execution);
		}
	}

	/**
	 * Plain start with no pushed data, event or stage; the data sources come from the trigger.
	 */
	public static DynamicObject create(DynamicObject trigger, Map<String, Object> params, InitType type) {
		return create(trigger, null, null, null, params, type);
	}

	/**
	 * Same as the full form, with the trigger's own source and target systems.
	 */
	public static DynamicObject create(DynamicObject trigger, Object pushedData, String event, Long taskStage,
			Map<String, Object> params, InitType type) {
		return create(trigger, pushedData, event, taskStage, params, type, null, null);
	}

	/**
	 * A timed run is not created (null) while an earlier one of the trigger has not ended. The
	 * data source numbers, when given, take the place of the trigger's source and target systems.
	 */
	public static DynamicObject create(DynamicObject trigger, Object pushedData, String event, Long taskStage,
			Map<String, Object> params, InitType type, String srcDsNo, String tarDsNo) {
		// A disabled trigger throws before anything is saved, so no record is left behind.
		if (!D.x(trigger.get("enable"))) {
			throw new IscBizException(String.format(ResManager.loadKDString("启动方案（%s）未启用。", "DataCopyTask_0",
					"isc-iscb-platform-core", new Object[0]), trigger.getString("number")));
		}
		long triggerId = D.l(trigger.getPkValue());
		// Only timer runs without parameters are kept from overlapping; manual, event, pushed or
		// parameterised runs always get a new record even while another run is active.
		if (type == InitType.TIMER && (params == null || params.isEmpty()) && hasUnfinished(triggerId)) {
			return null;
		}
		DynamicObject exe = BusinessDataServiceHelper.newDynamicObject(EXECUTION);
		// The id is made here, not on save, so the record can be loaded back by it below.
		long id = IDService.get().genLongId();
		Timestamp now = new Timestamp(System.currentTimeMillis());
		exe.set("id", id);
		// The trigger number, a dash and 17 digits of time down to the millisecond; two runs of
		// one trigger created in the same millisecond get the same number.
		exe.set("number", trigger.getString("number") + "-" + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(now));
		// C counts as unfinished in hasUnfinished and is the state setStarting is given when the
		// run is claimed.
		exe.set("state", "C");
		exe.set("data_copy_trigger", triggerId);
		exe.set("data_copy", D.l(trigger.get("data_copy_id")));
		exe.set("init_type", type == null ? InitType.MANUAL.name() : type.name());
		exe.set("job_mutex", D.l(trigger.get("job_mutex_id")));
		exe.set("taskstage", taskStage == null ? 0L : taskStage);
		exe.set("event", event);
		// -1 marks the total as unknown; saveResult replaces a negative total with the sum of the
		// counts.
		exe.set("total_count", -1);
		exe.set("execute_count", 0);
		// A data source number, when given, is resolved to the primary key of that source's
		// config; otherwise the trigger decides through getRealSourceSystem.
		exe.set("real_source_system", srcDsNo == null ? getRealSourceSystem(trigger) : D.l(DataSource.get(srcDsNo).getConfig().getPkValue()));
		exe.set("real_target_system", tarDsNo == null ? getRealTargetSystem(trigger) : D.l(DataSource.get(tarDsNo).getConfig().getPkValue()));
		// Pushed data is kept as JSON; its presence later makes the job light and makes
		// DataCopyThread lock on it.
		exe.set("pushed_data_tag", pushedData == null ? null : Json.toString(pushedData));
		exe.set("creator", RequestContext.get().getCurrUserId());
		exe.set("createtime", now);
		exe.set("modifytime", now);
		// One entry row per parameter: the key as name and the value as JSON, so a string value is
		// stored quoted.
		if (params != null) {
			DynamicObjectCollection entries = exe.getDynamicObjectCollection("params_entryentity");
			for (Map.Entry<String, Object> e : params.entrySet()) {
				DynamicObject row = entries.addNew();
				row.set("params_name", e.getKey());
				row.set("params_value", Json.toString(e.getValue()));
			}
		}
		SaveServiceHelper.save(new DynamicObject[] { exe });
		// Loaded back after the save so callers get the stored record, including fields such as
		// job_mutex_id and data_copy_trigger_id that start and getPriority read.
		return BusinessDataServiceHelper.loadSingle(id, EXECUTION);
	}

	/**
	 * True when the trigger has a run in C, W or R. It reads the ISCB database, and the connection
	 * is closed even when the count fails.
	 */
	private static boolean hasUnfinished(long triggerId) {
		Connection cn = TX.getConnection("ISCB", true);
		try {
			return DbUtil.executeCount(cn,
					"SELECT COUNT(1) FROM t_isc_data_copy_execution WHERE fdata_copy_trigger=? AND fstate IN ('C','W','R')",
					Arrays.asList(triggerId), Arrays.asList(Types.BIGINT)) > 0;
		} finally {
			DbUtil.close(cn);
		}
	}

	/**
	 * Queues the execution on the job engine; runs of pushed data are light jobs.
	 */
	public static void start(DynamicObject execution) {
		// Light exactly when pushed_data_tag holds a value.
		boolean light = D.s(execution.get("pushed_data_tag")) != null;
		// The job starts as a first attempt; DataCopyThread keeps that flag when it queues the job
		// again.
		JobEngine.submit(new DataCopyJob(execution.getString("number"), light, D.l(execution.getPkValue()), true,
				D.l(execution.get("job_mutex_id")), getPriority(execution)));
	}

	/**
	 * Runs the execution on this thread and returns the number of rows it handled.
	 */
	public static int execute(DynamicObject execution) {
		long id = D.l(execution.getPkValue());
		// The claim fails when the run is no longer in a state that may start, for example already
		// running, finished or cancelled; nothing runs then.
		if (!DataCopyTaskState.setStarting(id, execution.getString("state"), true)) {
			throw new IscBizException(String.format(ResManager.loadKDString("数据集成执行结果（%s）已执行或已撤消。", "DataCopyTask_1",
					"isc-iscb-platform-core", new Object[0]), execution.getString("number")));
		}
		DataCopyRunner runner = run(execution);
		Counter c = runner.getParam().getCounter();
		// Every row the runner saw: for instance 90 succeeded, 5 failed and 5 ignored gives 100.
		return c.getSuccessCount() + c.getFailedCount() + c.getIgnoredCount();
	}

	/**
	 * The run with its heartbeat; the result is recorded either way, and a run error is thrown
	 * after it is logged.
	 */
	static DataCopyRunner run(DynamicObject execution) {
		DataCopyRunner runner = new DataCopyRunner(execution);
		// The heartbeat is scheduled before the run starts, so it covers the whole run, including
		// a run that throws at once.
		ScheduleManager.submit(new DataCopyTaskState(runner), DataCopyTaskState.INTERVAL);
		try {
			runner.run();
			// Row failures do not throw, so a run that finishes normally still ends as S, P or F
			// according to its counts.
			setSuccess(runner.getParam(), null);
			return runner;
		} catch (Throwable e) {
			// A cancel is not written as an error row; it only ends the run in state X.
			if (!(e instanceof TaskCancelException)) {
				saveErrorLog(runner.getParam(), e, null, null);
			}
			// Counts and timings are kept for a failed run too, with the error's cascade message
			// as remark.
			setFailed(runner.getParam(), e, null, true);
			throw e;
		}
	}

	/**
	 * The execution's (or the trigger's own) priority.
	 */
	public static int getPriority(DynamicObject obj) {
		// An execution carries no priority of its own, so the one of its trigger is used; any
		// other object, such as a trigger, is read directly.
		if (EXECUTION.equals(obj.getDataEntityType().getName())) {
			obj = DataCopyTrigger.get(D.l(obj.get("data_copy_trigger_id")));
		}
		return D.i(obj.get("priority"));
	}

	/**
	 * The data source the trigger reads from: its new source system, else its scheme's.
	 */
	public static long getRealSourceSystem(DynamicObject trigger) {
		long id = D.l(trigger.get("new_source_system_id"));
		// 0 means the trigger names no source system of its own, so the scheme's data source is
		// used.
		return id != 0 ? id : D.l(DataCopySchema.get(D.l(trigger.get("data_copy_id"))).get("data_source_id"));
	}

	/**
	 * The data target the trigger writes to: its new target system, else its scheme's.
	 */
	public static long getRealTargetSystem(DynamicObject trigger) {
		long id = D.l(trigger.get("new_target_system_id"));
		return id != 0 ? id : D.l(DataCopySchema.get(D.l(trigger.get("data_copy_id"))).get("data_target_id"));
	}

	/**
	 * S when no row failed, F when no row got through, else P (partly done). The remark, when
	 * given, is kept on the execution.
	 */
	public static String setSuccess(DataCopyParam param, String remark) {
		Counter c = param.getCounter();
		String state;
		// Worked cases: 0 failed gives S even when nothing was read; 3 failed with 0 succeeded and
		// 0 ignored gives F; 3 failed with 7 succeeded gives P.
		if (c.getFailedCount() == 0) {
			state = "S";
		} else if (c.getSuccessCount() + c.getIgnoredCount() == 0) {
			state = "F";
		} else {
			state = "P";
		}
		saveResult(param, state, remark);
		return state;
	}

	/**
	 * F, or X when the run was cancelled; the counts are kept when asked.
	 */
	public static void setFailed(DataCopyParam param, Throwable error, String remark, boolean withCounts) {
		// Without counts, only the execution id is passed on to DataCopyTaskState.setFailed, and
		// nothing is recorded when there is no execution id.
		String state = error instanceof TaskCancelException ? "X" : "F";
		if (withCounts) {
			saveResult(param, state, remark == null ? StringUtil.getCascadeMessage(error) : remark);
		} else if (param.getExecutionId() != null) {
			DataCopyTaskState.setFailed(D.l(param.getExecutionId()));
		}
	}

	private static void saveResult(DataCopyParam param, String state, String remark) {
		DynamicObject exe = param.getExecution();
		// A run without an execution record saves nothing and sends no notice.
		if (exe == null) {
			return;
		}
		Counter c = param.getCounter();
		exe.set("end_time", new Timestamp(System.currentTimeMillis()));
		exe.set("state", state);
		// When the runner never set a total (still -1), the sum of success, failed and ignored is
		// stored instead.
		exe.set("total_count", c.getTotalCount() < 0 ? c.getSuccessCount() + c.getFailedCount() + c.getIgnoredCount() : c.getTotalCount());
		exe.set("success_count", c.getSuccessCount());
		exe.set("failed_count", c.getFailedCount());
		exe.set("ignored_count", c.getIgnoredCount());
		exe.set("prepare_time", c.getPrepareTime());
		exe.set("read_time", c.getReadTime());
		exe.set("convert_time", c.getConvertTime());
		exe.set("load_time", c.getLoadTime());
		exe.set("read_bytes", c.getReadBytes());
		exe.set("load_bytes", c.getLoadBytes());
		exe.set("thread_count", c.getThreadCount());
		exe.set("batch_size", c.getBatchSize());
		// Wall time since the counter started, never negative.
		exe.set("exec_time", Math.max(System.currentTimeMillis() - c.getStartTime(), 0L));
		exe.set("trace_id", RequestContext.get().getTraceId());
		DataCopyTaskUtil.updateDataCopyExecution(exe);
		// The remark is written by its own statement and cut to 255 characters.
		if (remark != null) {
			update("UPDATE t_isc_data_copy_execution SET fremark=? WHERE fid=?",
					Arrays.asList(StringUtil.trim(remark, 255), exe.getPkValue()), Arrays.asList(Types.VARCHAR, Types.BIGINT));
		}
		// the execution notices set for this trigger and end state
		MessageSender.executeSend(exe);
	}

	/**
	 * One execution log row (state F) per failed row, or per failed run when no row is given.
	 */
	public static void saveErrorLog(DataCopyParam param, Throwable error, Map<String, Object> src, Map<String, Object> tar) {
		// A target row gives keys from the target judge fields; otherwise the keys come from the
		// source row.
		String executionId = param.getExecutionId();
		String keys = tar == null ? getSourceKeys(param, src) : TableUtil.calcKeys(tar, param.getJudgeFields());
		// Without an execution id there is no log row to write, so the failure only goes to the
		// platform log.
		if (executionId == null) {
			logger.warn("data copy row failed: " + param + " " + keys, error);
			return;
		}
		insertLog(D.l(executionId), error, src, tar, keys);
	}

	/**
	 * The source values of the candidate keys, else the source primary key.
	 */
	private static String getSourceKeys(DataCopyParam param, Map<String, Object> src) {
		// No source row means no keys, as when a whole run fails.
		if (src == null) {
			return null;
		}
		List<String> fields = param.getSourceJudgeFields();
		// Candidate key fields come first; the primary key is used only when none are set, and a
		// missing primary key gives null.
		if (!fields.isEmpty()) {
			return TableUtil.calcKeys(src, fields);
		}
		String pk = param.getSourcePrimaryKey();
		return pk == null ? null : D.s(src.get(pk));
	}

	/**
	 * Writes one failed-row log. The row's keys and the message are cut to 255 characters for the
	 * list, and the full message is kept in message_tag.
	 */
	static void insertLog(long executionId, Throwable error, Map<String, Object> src, Map<String, Object> tar, String keys) {
		DynamicObject log = BusinessDataServiceHelper.newDynamicObject(EXEC_LOG);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		log.set("id", IDService.get().genLongId());
		log.set("data_copy_execution", executionId);
		log.set("state", "F");
		log.set("judgefields", StringUtil.trim(keys, 255));
		log.set("source_data_tag", src == null ? null : Json.toString(src));
		log.set("target_data_tag", tar == null ? null : Json.toString(tar));
		String message = error == null ? null : StringUtil.getCascadeMessage(error);
		log.set("message", StringUtil.trim(message, 255));
		log.set("message_tag", message);
		log.set("created_time", now);
		log.set("modified_time", now);
		SaveServiceHelper.save(new DynamicObject[] { log });
	}

	/**
	 * A log that cannot be redone (no source row) is marked omitted (O).
	 */
	public static void omitLog(DynamicObject log) {
		setLogState(log, "O", null);
	}

	/**
	 * The row of the log got through on a redo.
	 */
	public static void redoneLog(DynamicObject log) {
		setLogState(log, "S", null);
	}

	public static void updateLog(DynamicObject log, Throwable error) {
		setLogState(log, "F", StringUtil.getCascadeMessage(error));
	}

	/**
	 * Without a message, only the state and the time change and the old message stays; with one,
	 * both the short and the full message are replaced.
	 */
	static void setLogState(DynamicObject log, String state, String message) {
		Timestamp now = new Timestamp(System.currentTimeMillis());
		if (message == null) {
			update("UPDATE t_isc_data_copy_exec_log SET fstate=?, fmodified_time=? WHERE fid=?",
					Arrays.asList(state, now, log.getPkValue()), Arrays.asList(Types.VARCHAR, Types.TIMESTAMP, Types.BIGINT));
		} else {
			update("UPDATE t_isc_data_copy_exec_log SET fstate=?, fmessage=?, fmessage_tag=?, fmodified_time=? WHERE fid=?",
					Arrays.asList(state, StringUtil.trim(message, 255), message, now, log.getPkValue()),
					Arrays.asList(Types.VARCHAR, Types.VARCHAR, Types.CLOB, Types.TIMESTAMP, Types.BIGINT));
		}
	}

	/**
	 * All statements here run on the ISCB database.
	 */
	private static void update(String sql, List<Object> values, List<Integer> types) {
		DbUtil.executeUpdate("ISCB", sql, values, types);
	}

	private static Log logger = LogFactory.getLog(DataCopyTask.class);
}
