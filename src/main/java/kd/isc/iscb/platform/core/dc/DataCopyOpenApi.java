/*
 * Entry points for running data integration from code. Start-plan calls resolve a trigger by
 * number or id, create an execution through DataCopyTask, and either queue it or run it in the
 * caller's thread. They then report the execution's id, number, state and counts. Scheme calls
 * build a DataCopyParam and either only map rows (translate) or map and write them through
 * DataCopyRunner (copy), returning one map per row. A separate lookup applies a value conversion
 * rule found by its number.
 */
package kd.isc.iscb.platform.core.dc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.cache.data.DataCopySchema;
import kd.isc.iscb.platform.core.cache.data.DataCopyTrigger;
import kd.isc.iscb.platform.core.dc.e.DataCopyInput;
import kd.isc.iscb.platform.core.dc.e.DataCopyMapping;
import kd.isc.iscb.platform.core.dc.e.DataCopyParam;
import kd.isc.iscb.platform.core.dc.e.DataCopyRunner;
import kd.isc.iscb.platform.core.dc.e.MarkedReader;
import kd.isc.iscb.platform.core.vc.ValueConversionRuleFactory;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 数据集成对外的调用：按启动方案执行（异步或同步），按集成方案取数、转换、推送或执行，以及值转换规则的查找。
 */
public class DataCopyOpenApi {

	/**
	 * Entity names used for number lookups; getId also uses TRIGGER to choose the wording of its
	 * not-found error.
	 */
	private static final String TRIGGER = "isc_data_copy_trigger";
	private static final String SCHEMA = "isc_data_copy";

	/**
	 * Queues a run of the trigger; the result names the execution.
	 */
	public static Map<String, Object> doCopy(String triggerNumber, Map<String, Object> params, String event) {
		// The trigger number is resolved to its id first, so an unknown number raises before any
		// execution is created.
		DynamicObject trigger = getTrigger(triggerNumber);
		return startExecution(DataCopyTask.create(trigger, null, event, null, params, DataCopyTask.InitType.API_ASYN));
	}

	public static Map<String, Object> doCopyByTriggerId(Object triggerId, Map<String, Object> params, String event,
			Long taskStage) {
		DynamicObject trigger = DataCopyTrigger.get(D.l(triggerId));
		// This is the only start call that passes a task stage to DataCopyTask.create; the others
		// pass null.
		return startExecution(DataCopyTask.create(trigger, null, event, taskStage, params, DataCopyTask.InitType.API_ASYN));
	}

	/**
	 * Queues a run of the trigger over the given rows instead of its source query.
	 */
	public static Map<String, Object> start(long triggerId, List<?> rows) {
		DynamicObject trigger = DataCopyTrigger.get(triggerId);
		// PUSH mode, with the rows as data and no event or params.
		return startExecution(DataCopyTask.create(trigger, rows, null, null, null, DataCopyTask.InitType.PUSH));
	}

	public static Map<String, Object> syncExecute(String triggerNumber, Map<String, Object> params) {
		DynamicObject trigger = getTrigger(triggerNumber);
		// API_SYNC runs through executeNow in the calling thread, so the call returns only after
		// the run.
		return executeNow(DataCopyTask.create(trigger, null, null, null, params, DataCopyTask.InitType.API_SYNC));
	}

	public static Map<String, Object> syncExecuteByPushData(String triggerNumber, List<?> rows) {
		DynamicObject trigger = getTrigger(triggerNumber);
		return executeNow(DataCopyTask.create(trigger, rows, null, null, null, DataCopyTask.InitType.API_SYNC));
	}

	private static Map<String, Object> startExecution(DynamicObject execution) {
		// The returned map describes the in-memory execution right after start is called, not a
		// reloaded copy.
		DataCopyTask.start(execution);
		return describe(execution);
	}

	private static Map<String, Object> executeNow(DynamicObject execution) {
		DataCopyTask.execute(execution);
		// The execution is reloaded by key from isc_data_copy_execution, so the reported state and
		// counts are the stored ones rather than those of the object passed to execute.
		return describe(BusinessDataServiceHelper.loadSingle(execution.getPkValue(), "isc_data_copy_execution"));
	}

	private static Map<String, Object> describe(DynamicObject execution) {
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		result.put("id", execution.getPkValue());
		result.put("number", execution.get("number"));
		result.put("state", execution.get("state"));
		result.put("total_count", execution.get("total_count"));
		result.put("success_count", execution.get("success_count"));
		result.put("failed_count", execution.get("failed_count"));
		result.put("ignored_count", execution.get("ignored_count"));
		return result;
	}

	/**
	 * Reads at most maxCount source rows of the scheme and returns them mapped, without writing.
	 */
	public static List<Map<String, Object>> pullBySchema(String schemaNumber, Map<String, Object> params, int maxCount,
			boolean ignoreError) {
		DataCopyParam param = new DataCopyParam(getSchema(schemaNumber), params);
		// maxCount caps the rows read from the source; e.g. 10 returns at most 10 entries, and
		// ignored rows are not returned.
		param.setMaxCount(maxCount);
		return translate(param, ignoreError);
	}

	/**
	 * Maps the given source rows to target rows, without writing.
	 */
	public static List<Map<String, Object>> transferBySchema(String schemaNumber, List<Map<String, Object>> data) {
		// The given rows take the place of a source query; params and the two other arguments are
		// null.
		DataCopyParam param = new DataCopyParam(getSchema(schemaNumber), null, null, null, data);
		return translate(param, false);
	}

	/**
	 * Maps and writes the given source rows; one result per row.
	 */
	public static List<Map<String, Object>> pushBySchema(String schemaNumber, List<Map<String, Object>> data,
			boolean ignoreError) {
		return copy(new DataCopyParam(getSchema(schemaNumber), null, null, null, data), ignoreError);
	}

	/**
	 * Reads (at most maxCount rows), maps and writes; one result per row.
	 */
	public static List<Map<String, Object>> executeBySchema(String schemaNumber, Map<String, Object> params,
			int maxCount, boolean ignoreError) {
		DataCopyParam param = new DataCopyParam(getSchema(schemaNumber), params);
		param.setMaxCount(maxCount);
		return copy(param, ignoreError);
	}

	private static List<Map<String, Object>> translate(DataCopyParam param, boolean ignoreError) {
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		DataCopyInput input = new DataCopyInput(param);
		DataCopyMapping mapping = new DataCopyMapping(param);
		try {
			// Reads until input.read returns null. Rows that MarkedReader reports as ignored are
			// skipped and leave no entry in the result.
			for (Map<String, Object> src = input.read(); src != null; src = input.read()) {
				if (MarkedReader.isIgnored(src)) {
					continue;
				}
				try {
					result.add(mapping.translateAll(src));
				} catch (RuntimeException e) {
					if (!ignoreError) {
						throw e;
					}
					result.add(failure(e));
				}
			}
			return result;
		} finally {
			input.dispose();
			param.dispose();
		}
	}

	/**
	 * Without ignoreError the first failed row's error is raised once the run ends.
	 */
	private static List<Map<String, Object>> copy(DataCopyParam param, boolean ignoreError) {
		final List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		final Throwable[] firstError = new Throwable[1];
		new DataCopyRunner(param, new DataCopyRunner.Collector() {
			@Override
			public void collect(Map<String, Object> src, Map<String, Object> tar, SaveDataType action, Throwable err) {
				// Synchronized so that rows reported from several threads keep the list and
				// firstError consistent.
				synchronized (result) {
					if (err != null) {
						if (firstError[0] == null) {
							firstError[0] = err;
						}
						result.add(failure(err));
					} else if (tar != null) {
						// The target map is copied before $action is added, so the map handed in
						// by the runner is not modified.
						Map<String, Object> row = new LinkedHashMap<String, Object>(tar);
						row.put("$action", action.name());
						result.add(row);
					}
				}
			}
		}).run();
		// Raised only after run returns, so the run is not cut short; the collected results are
		// discarded when the error is raised.
		if (firstError[0] != null && !ignoreError) {
			throw D.e(firstError[0]);
		}
		return result;
	}

	private static Map<String, Object> failure(Throwable e) {
		// Failure entries carry only $action FAILED and $error_message, which holds the cascade
		// message of the error.
		Map<String, Object> row = new LinkedHashMap<String, Object>(4);
		row.put("$action", SaveDataType.FAILED.name());
		row.put("$error_message", StringUtil.getCascadeMessage(e));
		return row;
	}

	/**
	 * The target value of the value conversion rule for one source value; an unknown value raises.
	 */
	public static Object innerFindMappingValue(String vcNumber, String value) {
		// Only the id is loaded by number here; the full rule is loaded by key on the next step
		// before it is built.
		DynamicObject cfg = BusinessDataServiceHelper.loadSingle("isc_value_conver_rule", "id",
				new QFilter[] { new QFilter("number", "=", vcNumber) });
		if (cfg == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("值转换规则（%s）不存在。", "DataCopyOpenApi_0",
					"isc-iscb-platform-core", new Object[0]), vcNumber));
		}
		cfg = BusinessDataServiceHelper.loadSingle(cfg.getPkValue(), "isc_value_conver_rule");
		// The value passes through the rule built from the fully loaded configuration, with null
		// for the other arguments of getRule and run.
		return ValueConversionRuleFactory.run(null, ValueConversionRuleFactory.getRule(cfg, null, null), value);
	}

	private static DynamicObject getTrigger(String number) {
		return DataCopyTrigger.get(D.l(getId(TRIGGER, number)));
	}

	private static DynamicObject getSchema(String number) {
		return DataCopySchema.get(D.l(getId(SCHEMA, number)));
	}

	private static Object getId(String entity, String number) {
		// An unknown number raises an error that names the number and, depending on the entity,
		// says start plan or integration scheme.
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(entity, "id", new QFilter[] { new QFilter("number", "=", number) });
		if (obj == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("编码为（%1$s）的%2$s不存在。", "DataCopyOpenApi_1",
					"isc-iscb-platform-core", new Object[0]), number, TRIGGER.equals(entity)
							? ResManager.loadKDString("启动方案", "DataCopyOpenApi_2", "isc-iscb-platform-core", new Object[0])
							: ResManager.loadKDString("集成方案", "DataCopyOpenApi_3", "isc-iscb-platform-core", new Object[0])));
		}
		return obj.getPkValue();
	}
}
