/*
 * Creates, runs and closes records of the reconciliation execution entity isc_data_comp_exe. The
 * create methods build a new execution: they copy parameter rows and data-scope filter rows from a
 * scheme or from another entity, resolve the real source and target systems, and save through the
 * "save" operation. start hands only the execution id to JobEngine. At the end of a run,
 * setSuccess or setFailed reloads the execution, derives its state from the Counter through
 * refreshCounter and persists it, and setSuccess may then launch compensation. saveErrorLog writes
 * detail rows, and notifyBiz and getCallback report the final state to a business service.
 */
package kd.isc.iscb.platform.core.datacomp;

import com.alibaba.fastjson.JSON;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.tx.TX;
import kd.bos.exception.KDException;
import kd.bos.id.IDService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.isc.iscb.platform.core.cache.data.DataCopySchema;
import kd.isc.iscb.platform.core.cache.data.DataCopyTrigger;
import kd.isc.iscb.platform.core.connector.eas.Util;
import kd.isc.iscb.platform.core.datacomp.param.Counter;
import kd.isc.iscb.platform.core.datacomp.param.DataCompParam;
import kd.isc.iscb.platform.core.datacomp.param.DataCompSchema;
import kd.isc.iscb.platform.core.datacomp.util.CompensateUtil;
import kd.isc.iscb.platform.core.datacomp.util.ResultType;
import kd.isc.iscb.platform.core.dc.DataCopyTask;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.params.Callback;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.HandledException;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.Json2;
import kd.isc.iscb.util.misc.StringUtil;

public class DataCompTask extends AbstractTask {

	private static final String DATA_SCOPE = "data_scope";

	private static final String TAR_NO_SYN_COUNT = "tar_no_syn_count";
	private static final String TAR_NO_EXIST_COUNT = "tar_no_exist_count";
	private static final String SOURCE_COUNT = "source_count";

	/**
	 * State code that findRunningExecutions looks for; new executions built by
	 * createDataCompExecution start in state "C" instead.
	 */
	private static final String STATE_RUNNING = "R";
	private static final String SQL_EQUALS = "=";
	private static final String STATE = "state";
	private static final String PARAMS_ENTRYENTITY = "params_entryentity";
	private static final String PARAM_TYPE = "param_type";
	private static final String PARAM_TITLE = "param_title";
	private static final String PARAM_NAME = "param_name";
	private static final String STRATEGY = "strategy";
	private static final String DATA_COMP = "data_comp";
	private static final String ID = "id";
	// 对账执行实体
	private static final String ENTITY_ISC_DATA_COMP_EXE = "isc_data_comp_exe";
	private static final String NUMBER = "number";

	private static Log logger = LogFactory.getLog(DataCompTask.class);

	/**
	 * 创建对账执行实例
	 */

	public static DynamicObject create(DynamicObject dataComp, Map<String, Object> params, InitType type) {
		// 带参数时直接创建；否则仅当对账方案没有正在运行的实例时才创建
		if ((params != null && !params.isEmpty()) || findRunningExecutions(dataComp) == null) {
			return createExe(dataComp, params, type);
		}
		// Returns null rather than the running execution, so callers must treat null as "nothing
		// created" for a scheme that is already running with no parameters.
		logger.warn("datacomp is running. number=" + dataComp.get(NUMBER));
		return null;
	}

	/**
	 * Unlike create, skips the running-execution check entirely, so it can add a run alongside one
	 * that is already running.
	 */
	public static DynamicObject createExe(DynamicObject dataComp, Map<String, Object> params, InitType type){

		final DynamicObject exe = createDataCompExecution(dataComp, params, type);
		String message = "execution is created. number=" + exe.get(NUMBER) + ", id=" + exe.getPkValue() + ", dataComp ="
				+ dataComp.get(NUMBER);
		logger.info(message);
		return exe;
	}

	/**
	 * Counters start at source 0 and -1 for both target counts; refreshCounter or the SQL update
	 * in setSuccess overwrites them with the Counter values later.
	 */
	private static DynamicObject createDataCompExecution(DynamicObject dataComp, Map<String, Object> params, InitType type) {

		final DynamicObject exe = BusinessDataServiceHelper.newDynamicObject(ENTITY_ISC_DATA_COMP_EXE);
		String strategy = dataComp.getString(STRATEGY);

		exe.set(ID, newId());
		exe.set(NUMBER, generateExecutionNumber(dataComp));
		exe.set(DATA_COMP, dataComp);
		exe.set(STRATEGY, strategy);

		exe.set(STATE, "C");
		exe.set(SOURCE_COUNT, 0);
		exe.set(TAR_NO_EXIST_COUNT, -1);
		exe.set(TAR_NO_SYN_COUNT, -1);

		exe.set("creator", RequestContext.get().getUserId());
		exe.set("createtime", new Timestamp(System.currentTimeMillis()));

        // Parameter rows and scope rows are rebuilt from the scheme before the real systems are
        // resolved; both collections are cleared first, so this step never duplicates rows.
        exe.set(PARAMS_ENTRYENTITY, createParams(dataComp, exe, params));
        exe.set(DATA_SCOPE, createFilterParams(dataComp, exe, params));

        // 非触发器的补偿方案的真实源系统、目标系统为数据同步方案的源系统、目标系统
        setRealDataSource(dataComp, exe);

		exe.set("job_mutex", dataComp.get("job_mutex"));
		exe.set("batch_size", dataComp.get("batch_size"));

		// The save result goes through CommonUtil.check before the in-memory entity is returned to
		// the caller.
		CommonUtil.check(OperationServiceHelper.executeOperate("save", ENTITY_ISC_DATA_COMP_EXE, new DynamicObject[] { exe }, OperateOption.create()));
		return exe;
	}

    private static void setRealDataSource(DynamicObject dataComp, DynamicObject exe) {
        // A zero trigger id takes the data copy scheme branch; any other id resolves the real
        // systems from the trigger through DataCopyTask.
        long dcTriggerId = dataComp.getLong("data_copy_trigger_id");
        if(dcTriggerId == 0) {
            //非触发器的补偿方案的真实源系统、目标系统为数据同步方案的源系统、目标系统
            DynamicObject dataCopy = DataCopySchema.get(D.l(dataComp.getLong("data_copy_id")));
            long sourceId = dataCopy.getLong("data_source_id");
            long targetId = dataCopy.getLong("data_target_id");
            exe.set("real_source_system", sourceId);
            exe.set("real_target_system", targetId);
        } else {
            DynamicObject dcTrigger = DataCopyTrigger.get(dcTriggerId);
            long realSourceSystem = DataCopyTask.getRealSourceSystem(dcTrigger);
            long realTargetSystem = DataCopyTask.getRealTargetSystem(dcTrigger);
            exe.set("real_source_system", realSourceSystem);
            exe.set("real_target_system", realTargetSystem);
        }
    }

	/**
	 * The id is generated per tenant and keyed by the entity name.
	 */
	private static long newId() {
		return IDService.get().genLongId(RequestContext.get().getTenantId(), ENTITY_ISC_DATA_COMP_EXE);
	}

	/**
	 * The number is an upper-cased murmur hash of a random UUID, a dash and the scheme number, cut
	 * to 30 characters; for example, if the hash has 8 characters and the scheme number has 25,
	 * the 34-character result loses the scheme number's last 4 characters.
	 */
	public static String generateExecutionNumber(DynamicObject dataComp) {
		String number = Hash.mur32(UUID.randomUUID()).toUpperCase() + "-" + dataComp.get(NUMBER);
		if (number.length() > 30) {
			number = number.substring(0, 30);
		}
		return number;
	}

	/**
	 * Loads only the id of a row that matches both the scheme and state "R"; a null result is what
	 * lets create proceed.
	 */
	private static DynamicObject findRunningExecutions(DynamicObject dataComp) {

		QFilter filter = new QFilter(DATA_COMP, SQL_EQUALS, dataComp.getPkValue()).and(STATE, SQL_EQUALS, STATE_RUNNING);

        return BusinessDataServiceHelper.loadSingle(ENTITY_ISC_DATA_COMP_EXE, "id", new QFilter[] { filter }) ;
	}

	/**
	 * One execution row is built for each scheme parameter row; keys in params that match no
	 * scheme parameter are ignored.
	 */
	public static DynamicObjectCollection createParams(DynamicObject dataComp, DynamicObject exe, Map<String, Object> params) {
		DynamicObjectCollection exeParamsEntries = exe.getDynamicObjectCollection(PARAMS_ENTRYENTITY);
		DynamicObjectCollection compParamsEntries = dataComp.getDynamicObjectCollection(PARAMS_ENTRYENTITY);

		exeParamsEntries.clear();

		for (DynamicObject t : compParamsEntries) {
			DynamicObject rowObj = exeParamsEntries.addNew();
			String name = t.getString(PARAM_NAME);

			rowObj.set(PARAM_NAME, name);
			rowObj.set(PARAM_TITLE, t.getString(PARAM_TITLE));
			rowObj.set(PARAM_TYPE, t.getString(PARAM_TYPE));

			Object value = params == null ? null : params.get(name);
			// A collection or array value is stored as a JSON string, so {"ids": [1, 2]} becomes
			// the text form of [1,2]; a scalar is stored as given, and a missing or null value
			// falls back to the scheme's default param_value.
			if (value instanceof Collection || value instanceof Object[])  {
				rowObj.set("param_value", Json.toString(value, true));
			} else if (value != null) {
				rowObj.set("param_value", value);
			} else {
				rowObj.set("param_value", t.getString("param_value"));
			}
		}

		return exeParamsEntries;
	}

	/**
	 * Copies the eight filter columns of each scope row unchanged, keeping the bracket and link
	 * order of the scheme's filter expression.
	 */
	public static Object createFilterParams(DynamicObject dataComp, DynamicObject exe, Map<String, Object> params) {
		DynamicObjectCollection exeParamsEntries = exe.getDynamicObjectCollection(DATA_SCOPE);
		DynamicObjectCollection compParamsEntries = dataComp.getDynamicObjectCollection(DATA_SCOPE);

		exeParamsEntries.clear();

		for (DynamicObject t : compParamsEntries) {
			DynamicObject rowObj = exeParamsEntries.addNew();

			rowObj.set("filter_left_bracket", t.getString("filter_left_bracket"));
			rowObj.set("filter_column", t.getString("filter_column"));
			rowObj.set("filter_label", t.getString("filter_label"));
			rowObj.set("filter_compare", t.getString("filter_compare"));
			rowObj.set("filter_value_var", t.getString("filter_value_var"));
			rowObj.set("filter_value_fixed", t.getString("filter_value_fixed"));
			rowObj.set("filter_right_bracket", t.getString("filter_right_bracket"));
			rowObj.set("filter_link", t.getString("filter_link"));
		}

		return exeParamsEntries;
	}

	/**
	 * Builds an execution from an existing entity and copies its number, scheme and state instead
	 * of generating new ones.
	 */
	public static DynamicObject createExecution(DynamicObject dataEntity) {
		final DynamicObject exe = BusinessDataServiceHelper.newDynamicObject(ENTITY_ISC_DATA_COMP_EXE);

		exe.set(ID, newId());
		exe.set(NUMBER, dataEntity.get(NUMBER));
		exe.set(DATA_COMP, dataEntity.get(DATA_COMP));
		Object strategy = dataEntity.get(STRATEGY);
		exe.set(STRATEGY, strategy);

		exe.set(STATE, dataEntity.get(STATE));
		exe.set(SOURCE_COUNT, 0);
		// Only the counter that matches the strategy is set to -1; for any other strategy both
		// target counts keep the entity's defaults.
		if ("CheckExist".equals(strategy)) {
			exe.set(TAR_NO_EXIST_COUNT, -1);
		} else if ("CheckUpdate".equals(strategy)) {
			exe.set(TAR_NO_SYN_COUNT, -1);
		}

		exe.set("creator", RequestContext.get().getUserId());
		exe.set("createtime", new Timestamp(System.currentTimeMillis()));

		exe.set(PARAMS_ENTRYENTITY, createParams(dataEntity, exe));
		exe.set(DATA_SCOPE, createFilterParams(dataEntity, exe, null));

		// The real systems, job_mutex and batch_size come from the cached scheme loaded by
		// data_comp_id, not from dataEntity.
		DynamicObject dataComp = DataCompSchema.get(dataEntity.getLong("data_comp_id"));
		setRealDataSource(dataComp, exe);

		exe.set("job_mutex", dataComp.get("job_mutex"));
		exe.set("batch_size", dataComp.get("batch_size"));

		CommonUtil.check(OperationServiceHelper.executeOperate("save", ENTITY_ISC_DATA_COMP_EXE, new DynamicObject[] { exe }, OperateOption.create()));
		return exe;
	}

	/**
	 * Overload without parameter overrides: every row takes the scheme's stored param_value.
	 */
	private static DynamicObjectCollection createParams(DynamicObject dataComp, DynamicObject exe) {
		DynamicObjectCollection exeParamsEntries = exe.getDynamicObjectCollection(PARAMS_ENTRYENTITY);
		DynamicObjectCollection compParamsEntries = dataComp.getDynamicObjectCollection(PARAMS_ENTRYENTITY);

		exeParamsEntries.clear();

		for (DynamicObject t : compParamsEntries) {
			DynamicObject rowObj = exeParamsEntries.addNew();
			String name = t.getString(PARAM_NAME);

			rowObj.set(PARAM_NAME, name);
			rowObj.set(PARAM_TITLE, t.getString(PARAM_TITLE));
			rowObj.set(PARAM_TYPE, t.getString(PARAM_TYPE));
			rowObj.set("param_value", t.getString("param_value"));
		}

		return exeParamsEntries;
	}

	/**
	 * Scheduler entry point is a no-op; runs go through start and DataCompThread instead.
	 */
	@Override
	public void execute(RequestContext ctx, Map<String, Object> params) throws KDException {
		// DO NOTHING
	}

	/**
	 * Only the primary key is passed to DataCompThread.
	 */
	public static void start(DynamicObject execution) {
		long id = D.l(execution.getPkValue());
		JobEngine.submit(new DataCompThread(id));
		logger.info("execution is submitted. number=" + execution.get(NUMBER));
	}
	

	/**
	 * Sets the end time and real batch size, lets refreshCounter set the counts and state F or X,
	 * then saves the entity through Util.save.
	 */
	public static void setFailed(DataCompParam param, Throwable error, boolean b) {
		Long id = D.l(param.getExecutionId());
		DynamicObject execution = BusinessDataServiceHelper.loadSingle(id, "isc_data_comp_exe");
		execution.set("end_time", new Date());
		execution.set("batch_size", param.getRealBatchSize());

		refreshCounter(param, execution, error);

		Util.save(execution);
	}

	public static void setSuccess(DataCompParam param) {
		String executionId = param.getExecutionId();
		DynamicObject execution = BusinessDataServiceHelper.loadSingle(executionId, "isc_data_comp_exe");
		execution.set("end_time", new Date());
		// A positive source duplicate count is passed as an error, so refreshCounter takes its
		// error branch even on a completed run.
		refreshCounter(param, execution, param.getCounter().getSrc_Duplicate_Count() <= 0 ? null
		        : new IscBizException(ResManager.loadKDString("请注意源单存在多行候选键相同的数据。", "DataCompTask_9", "isc-iscb-platform-core", new Object[0])));
		Timestamp now = new Timestamp(System.currentTimeMillis());

		// Writes the counters with direct SQL instead of saving the entity; only the state is
		// taken from the entity that refreshCounter updated.
		String sql = "UPDATE T_ISC_DATA_COMP_EXE SET fmodifytime=?,  fend_time=?, fstate=?, fsource_count=?, ftar_no_exist_count=?,"
				+ "ftar_no_syn_count=?, ftar_no_same_count=?, ffailed_count=?, fbatch_size=? WHERE fid= ? ";

		Counter counter = param.getCounter();
		// The value order must match the placeholders and the types list one to one; the string
		// execution id is bound as BIGINT.
		List<Object> values = Arrays.asList(now, now, execution.getString(STATE), counter.getTotal_count(),
				counter.getNot_exist_count(), counter.getNot_update_count(),
				counter.getNot_same_count(), counter.getFailed_count(), param.getRealBatchSize(),
				executionId);
		List<Integer> types = Arrays.asList(Types.TIMESTAMP, Types.TIMESTAMP, Types.VARCHAR, Types.INTEGER,
				Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.BIGINT);

		// A first failure triggers one retry, and a second failure propagates, so executeDataSyn
		// is skipped.
		try {
			executeUpdate(sql, values, types);
		} catch (Exception e) { // 失败时重试一次
			executeUpdate(sql, values, types);
		}

		executeDataSyn(param, execution);
	}

	/**
	 * Compensation runs only when the flag is set, and the source is chosen in priority order: the
	 * scheme's trigger, then an explicit compensation scheme, then the scheme's own data copy
	 * scheme.
	 */
	private static void executeDataSyn(DataCompParam param, DynamicObject execution) {
		boolean flag = param.isFlag();
		if (flag) {
			DynamicObject compensateSchema = param.getCompensateSchema();
			String executionId = execution.getString(ID);
			if (param.useDataCopyTrigger()) {
				DynamicObject data_comp = execution.getDynamicObject(DATA_COMP);
				DynamicObject comp = DataCompSchema.get(data_comp.getLong(ID));
				DynamicObject dataCopyTrigger = DataCopyTrigger.get(comp.getLong("data_copy_trigger_id"));
				CompensateUtil.dataCompensate(executionId, dataCopyTrigger, null, param.getCounter());
			} else if (compensateSchema != null) {// 存在补偿方案
				DynamicObject dataCopy = DataCopySchema.get(D.l(compensateSchema.getPkValue()));
				CompensateUtil.dataCompensate(executionId, dataCopy, null, param.getCounter());
			} else {
				DynamicObject data_comp = execution.getDynamicObject(DATA_COMP);
				DynamicObject comp = DataCompSchema.get(data_comp.getLong(ID));
				DynamicObject dataCopy = DataCopySchema.get(comp.getLong("data_copy_id"));
				CompensateUtil.dataCompensate(executionId, dataCopy, null, param.getCounter());
			}
		}
	}

	/**
	 * Opens a connection on the ISCB route and closes it in finally, so it is released even when
	 * the update throws.
	 */
	private static void executeUpdate(String sql, List<Object> values, List<Integer> types) {
		Connection cn = TX.getConnection("ISCB", false);
		try {
			DbUtil.executeUpdate(cn, sql, values, types);
		} finally {
			DbUtil.close(cn, true);
		}
	}

	/**
	 * Copies the total, not-exist and not-update counts onto the entity, then chooses the state;
	 * the failed count only influences the state.
	 */
	private static void refreshCounter(DataCompParam param, DynamicObject execution, Throwable error) {
		Counter counter = param.getCounter();

		int failedCount = counter.getFailed_count();
		int totalCount = counter.getTotal_count();
		execution.set("source_count", totalCount);

		int notExistCount = counter.getNot_exist_count();
		execution.set("tar_no_exist_count", notExistCount);

		int notUpdateCount = counter.getNot_update_count();
		execution.set("tar_no_syn_count", notUpdateCount);

		if (null != error) {
			execution.set(STATE, "F");
			if (error instanceof TaskCancelException) {// 任务已取消
				execution.set(STATE, "X");
			}
		} else {
			boolean b = totalCount == (notExistCount + notUpdateCount);
			// Zero is tested before b because 0 == 0 + 0 would otherwise yield 'N'. Example: total
			// 10 with 4 missing and 6 unsynced gives 'N'; total 10 with 2 missing, 0 unsynced and
			// 0 failed gives 'P'; total 10 with all counts 0 gives 'S'.
			if (totalCount == 0) {
				execution.set(STATE, 'S');
			} else if (b) {
				execution.set(STATE, 'N');
			} else if (failedCount > 0) {
				execution.set(STATE, 'F');
			} else if (notExistCount == 0 && notUpdateCount == 0) {
				execution.set(STATE, 'S');
			} else {
				execution.set(STATE, 'P');
			}
		}
	}

	/**
	 * Returns null for a HandledException, when there is neither src nor error, and when anything
	 * inside throws, which is only logged as a warning.
	 */
	public static DynamicObject saveErrorLog(DataCompParam param, Throwable error, Map<String, Object> src,
			Map<String, Object> tar, Map<String, Object> expTar, ResultType type) {
		if (error instanceof HandledException) {// 过滤掉系统已记录的异常，避免重复记录日志
			return null;
		}
		if (src == null && error == null) {
			return null;
		}

		try {
			String s;
			if (error != null) {
				s = String.format(ResManager.loadKDString("失败。 %s", "DataCompTask_10", "isc-iscb-platform-core", new Object[0]), StringUtil.toString(error));
			} else {
				// With no error, type must be non-null; otherwise the resulting exception is
				// caught below and no row is saved.
				s = type.getDescription();
			}

			DynamicObject log = BusinessDataServiceHelper.newDynamicObject("isc_data_comp_exe_det");

			log.set("data_comp_exe", param.getExecutionId());
			log.set("createtime", new Timestamp(System.currentTimeMillis()));

			Object value = null;

			if (src != null) {
				// The source primary key value is looked up by the key field name of the data copy
				// parameters.
				value = src.get(param.getDataCopyParam().getSourcePrimaryKey());
			}

			log.set("src_pk", value);

			// Only comparison-result rows without an error get compensate_state "N".
			if (error == null) {
				log.set("compensate_state", "N");
			}

			log.set("message", StringUtil.trim(s, 100));
			// message holds the first 100 characters, while message_tag keeps the full text only
			// above 290 characters, so a 200-character message is stored only trimmed.
			log.set("message_tag", s == null || s.length() <= MAX_LENGTH ? null : s);

			writeDataToLog(src, log, "source_data", "source_data_tag");
			writeDataToLog(tar, log, "real_data", "real_data_tag");
			writeDataToLog(expTar, log, "target_data", "target_data_tag");

			// The digest template sees the source row under the key "src".
			Map<String, Object> ctx = new HashMap<String, Object>();
			ctx.put("src", src);
			String digest = param.getDigestTemplate().translate(ctx);

			log.set("digest", StringUtil.trim(digest, 100));

			SaveServiceHelper.save(new DynamicObject[] { log });

			return log;
		} catch (Throwable e) {

			logger.warn(e);
			return null;
		}
	}

	private static final int MAX_LENGTH = 290;

	/**
	 * Null data clears both fields to empty strings; otherwise field gets the first 100 characters
	 * of the JSON, and the tag gets the Json2 form only when the JSON is longer than 100
	 * characters.
	 */
	private static void writeDataToLog(Map<String, Object> data, DynamicObject log, String field, String field_tag) {
		if (data == null) {
			log.set(field, "");
			log.set(field_tag, "");
		} else {
			String json = Json.toString(data);
			log.set(field, StringUtil.trim(json, 100));
			if (json.length() > 100) {
				log.set(field_tag, Json2.toString(data));
			}
		}

	}

	/**
	 * Runs only with a callback: it reads the execution state through DataCompOpenApi, invokes the
	 * configured business service, and stores its JSON response trimmed to 240 characters.
	 */
	public static void notifyBiz(DataCompParam param, long executionId, Callback callback) {
		try {
			// 回写结果
			if (callback != null) {
				Map<String, Object> callbackInfo = DataCompOpenApi.getExecutionState(executionId);

				Object response = DispatchServiceHelper.invokeBizService(
						callback.getCloudId(),
						callback.getAppId(),
						callback.getServiceName(),
						callback.getMethodName(),
						new Object[] { callbackInfo });

				String sql = "update t_isc_data_comp_exe set fcallback_info=? where fid=?";
				List<Object> values = Arrays.asList(StringUtil.trim(Json.toString(response), 240), executionId);
				List<Integer> types = Arrays.asList(Types.VARCHAR, Types.BIGINT);
				executeUpdate(sql, values, types);
			}
		} catch (Throwable t) {
			// 不抛异常，只记录错误日志
			saveErrorLog(param, t, null, null, null, null);
		}
	}

	/**
	 * Returns null when callback_info is empty; a parse failure is first written to the execution
	 * log and then rethrown.
	 */
	public static Callback getCallback(DynamicObject comp, DataCompParam param) {
		// 回调信息
		String callback_info = comp.getString("callback_info");

		// 格式化callback
		Callback callback = null;
		if (!StringUtils.isEmpty(callback_info)) {
			try {
				callback = JSON.parseObject(callback_info, Callback.class);
			} catch (Exception e) {
				IscBizException exception = new IscBizException(
						String.format(
								ResManager.loadKDString("json解析回调信息callback_info失败：%s", "DataCompTask_13", "isc-iscb-platform-core", new Object[0]), callback_info
						),
						e
				);
				saveErrorLog(param, exception, null, null, null, null);
				throw exception;
			}
		}
		return callback;
	}

	/**
	 * Labels how an execution was initiated, for example through an API call, push, timer, manual
	 * action or service orchestration.
	 */
	public static enum InitType {
		API_ASYN(new MultiLangEnumBridge("API_异步", "DataCompTask_0", "isc-iscb-platform-core")),
		API_SYNC(new MultiLangEnumBridge("API_同步", "DataCompTask_1", "isc-iscb-platform-core")),
		PUSH(new MultiLangEnumBridge("推送", "DataCompTask_2", "isc-iscb-platform-core")),
		TIMER(new MultiLangEnumBridge("定时", "DataCompTask_3", "isc-iscb-platform-core")),
        MANUAL(new MultiLangEnumBridge("人工", "DataCompTask_4", "isc-iscb-platform-core")),
        MANUAL_COM(new MultiLangEnumBridge("人工补偿", "DataCompTask_5", "isc-iscb-platform-core")),
        POST(new MultiLangEnumBridge("后置", "DataCompTask_6", "isc-iscb-platform-core")),
        SF_ASYN(new MultiLangEnumBridge("服务编排_异步", "DataCompTask_7", "isc-iscb-platform-core")),
        SF_SYNC(new MultiLangEnumBridge("服务编排_同步", "DataCompTask_8", "isc-iscb-platform-core")),
        MICRO_ASYN(new MultiLangEnumBridge("微服务_异步", "DataCompTask_11", "isc-iscb-platform-core")),
        MICRO_SYNC(new MultiLangEnumBridge("微服务_同步", "DataCompTask_12", "isc-iscb-platform-core"));

		private MultiLangEnumBridge description;

		private InitType(MultiLangEnumBridge description) {
			this.description = description;
		}
		
		@Override
		public String toString() {
			// Returns the localized label from the bridge rather than the constant name.
			return this.description.loadKDString();
		}
	}
}
