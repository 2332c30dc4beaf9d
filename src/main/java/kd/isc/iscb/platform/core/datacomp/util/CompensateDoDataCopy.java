/*
 * Re-runs a data copy for a batch of source primary keys held in a Repository and records which
 * keys succeeded or failed. runDataCopy builds the filter items from the repository's list and
 * stores them, a trigger, a DataCopyParam and a consumer back into the repository. It then runs
 * DataCopyRunner with a collector that fills success and error maps keyed by the source primary
 * key. Those maps feed the counter and the progress refresher, and they update the state and log
 * columns of t_isc_data_comp_exe_det. The copy counter's success count is returned and, when a
 * connection is supplied, also written through CompensateUtil.updateCount.
 */
package kd.isc.iscb.platform.core.datacomp.util;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.datacomp.param.Counter;
import kd.isc.iscb.platform.core.datacomp.param.DataCompstConsumer;
import kd.isc.iscb.platform.core.datacomp.param.Repository;
import kd.isc.iscb.platform.core.dc.e.DataCopyParam;
import kd.isc.iscb.platform.core.dc.e.DataCopyRunner;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

public class CompensateDoDataCopy {

	public static boolean compensateRunDataCopyFlag() {
		return D.x(System.getProperty("iscb_compensate_run_datacopy"));
	}
	
	public static int getCompensateBatchSize() {
		// Falls back to "100" only when the property is absent.
		return D.i(System.getProperty("iscb_compensate_batchsize", "100"));
	}

	/**
	 * Clears the repository's list after the run, so the next batch starts empty.
	 */
	public static void directRunDataCopy(Object executionId, DynamicObject schema, IProgressRefresher refresher, Connection cn, Counter counter, Repository repository, String primaryKey) {
		runDataCopy(executionId, schema, refresher, cn, counter, primaryKey, repository);
		repository.clearCompList();	
	}

	/**
	 * Passes no refresher, connection or counter, so the progress, counter and updateCount steps
	 * are skipped and only the log rows are updated.
	 */
	public static int runDataCopyByLog(Object executionId, DynamicObject schema, String primaryKey, Repository repository) {
		return runDataCopy(executionId, schema, null, null, null, primaryKey, repository);
	}
	
	/**
	 * 补偿执行数据复制实现方法
	 */
	private static int runDataCopy(Object executionId, DynamicObject schema, IProgressRefresher refresher, Connection cn, Counter counter, String primaryKey, Repository repository) {
		List<Map<String, Object>> filterItems = CompensateUtil.constructFilterItems(primaryKey, repository.getCompList());
		repository.setFilter(filterItems);
		DynamicObject trigger = createTempTrigger(executionId, schema, primaryKey, filterItems);

		DataCopyParam param = new DataCopyParam(trigger, filterItems);
		repository.setParam(param);
		
		DataCompstConsumer consumer = new DataCompstConsumer(param.getTargetSchema(), param);	
		repository.setConsumer(consumer);
		
		Map<String, String> successIds = new HashMap<String, String>();
		Map<String, String> errorIds = new HashMap<String, String>();
		// The collector fills successIds and errorIds while the runner works, so both maps are
		// complete only after run() returns.
		DataCopyRunner runner = new DataCopyRunner(param, createCollector(param, successIds, errorIds));
		runner.run();

		if (counter != null) {
			counter.incSyn_suc_count(successIds.size());
			counter.incSyn_err_count(errorIds.size());
		}

		updateCompensateLogState(repository.getExecutionId(), successIds, "S");
		updateCompensateLogState(repository.getExecutionId(), errorIds, "F");
		if (refresher != null) {
			refresher.setCount(successIds.size(), errorIds.size());
			refresher.refresh(successIds.size() + errorIds.size(), repository.getTotalCount());
		}

		// The value returned comes from the copy's own counter, not from the size of successIds.
		kd.isc.iscb.util.io.Counter dcCounter = runner.getParam().getCounter();
		int count = dcCounter.getSuccessCount();

		if (cn != null) {
			CompensateUtil.updateCount(executionId, cn, count);
		}

		return count;
	}

	private static void updateCompensateLogState(Object exePkValue, Map<String, String> pks, String state) {
		// Returns without any SQL when the execution id or the key map is null.
		if (exePkValue == null || pks == null)
			return;

		String sql = "update t_isc_data_comp_exe_det set fcompensate_state = ?,fcompensate_log = ? ,fcompensate_log_tag = ? where fdata_comp_exe = ? and fsrc_pk = ?";
		List<List<Object>> values = new ArrayList<List<Object>>(pks.size());
		for (Map.Entry<String, String> pk : pks.entrySet()) {
			String id = pk.getKey();
			String exception = pk.getValue();

			String exception_tag = "";

			// An empty message is stored as a single space with an empty tag. A message longer
			// than 80 characters keeps its full text in fcompensate_log_tag while fcompensate_log
			// receives StringUtil.trim(exception, 80). Shorter messages get a null tag.
			if (StringUtil.isEmpty(exception)) {
				exception = " ";
			} else {
				exception_tag = exception.length() > 80 ? exception : null;
				exception = StringUtil.trim(exception, 80);
			}

			// The values follow the order of the SQL placeholders: state, log, tag, execution,
			// source key.
			List<Object> value = new ArrayList<Object>(Arrays.asList(state, exception, exception_tag, exePkValue, id));
			values.add(value);
		}
		List<Integer> types = new ArrayList<Integer>(Arrays.asList(java.sql.Types.VARCHAR, java.sql.Types.VARCHAR, java.sql.Types.VARCHAR, java.sql.Types.VARCHAR, java.sql.Types.VARCHAR));
		try {
			executeUpdateBatch(sql, values, types);
		} catch (Exception e) {
			executeUpdateBatch(sql, values, types);
		}
	}

	private static void executeUpdateBatch(String sql, List<List<Object>> values, List<Integer> types) {
		// A fresh ISCB connection is used for each batch and is closed in finally, even when the
		// batch throws.
		Connection cn = TX.getConnection("ISCB", false);
		try {
			DbUtil.executeBatch(cn, sql, values, types);
		} finally {
			DbUtil.close(cn, true);
		}
	}

	private static DataCopyRunner.Collector createCollector(final DataCopyParam param, final Map<String, String> successIds, final Map<String, String> errorIds) {
		return new DataCopyRunner.Collector() {
			@Override
			public void collect(Map<String, Object> src, Map<String, Object> tar, SaveDataType action, Throwable err) {
				// A success is stored with a null message and a failure with the error's text,
				// both keyed by the source primary key rendered through D.s. A repeated key
				// overwrites its earlier entry in the same map.
				if (err == null) {
					successIds.put(D.s(src.get(param.getSourcePrimaryKey())), null);
				} else {
					errorIds.put(D.s(src.get(param.getSourcePrimaryKey())), StringUtil.toString(err));
				}
			}
		};
	}

	private static DynamicObject createTempTrigger(Object executionId, DynamicObject schema, String primaryKey, List<Map<String, Object>> filterItems) {
		DynamicObject trigger = BusinessDataServiceHelper.newDynamicObject("isc_data_copy_trigger");
		String type = schema.getDataEntityType().getName();
		// A trigger schema contributes its data copy and its new source and target systems, while
		// a data-copy schema becomes the data_copy itself. Schemas of other entity types set
		// neither.
		if ("isc_data_copy_trigger".equals(type)) {
			trigger.set("data_copy", schema.get("data_copy"));
			trigger.set("new_source_system", schema.get("new_source_system"));
			trigger.set("new_target_system", schema.get("new_target_system"));
		} else if ("isc_data_copy".equals(type)) {
			trigger.set("data_copy", schema);
		}
		DynamicObjectCollection filterEntries = trigger.getDynamicObjectCollection("filter_entries");
		DynamicObject filter = filterEntries.addNew();
		filter.set("filter_column", primaryKey);
		filter.set("filter_compare", "in");
		// Reads the first filter item, so filterItems must not be empty.
		filter.set("filter_value_fixed", filterItems.get(0).get("filter_value"));

		DynamicObjectCollection paramsEntries = trigger.getDynamicObjectCollection("params_entryentity");
		setParamsFromDataCompExe(executionId, paramsEntries);
		return trigger;
	}

	private static void setParamsFromDataCompExe(Object executionId, DynamicObjectCollection paramsEntries) {
		// Copies each name/value row from the isc_data_comp_exe record loaded by executionId into
		// the trigger's parameter entries.
		DynamicObject exe = BusinessDataServiceHelper.loadSingle(executionId, "isc_data_comp_exe");
		DynamicObjectCollection entryentity = exe.getDynamicObjectCollection("params_entryentity");
		for (DynamicObject p : entryentity) {
			DynamicObject param = paramsEntries.addNew();
			param.set("params_name", p.get("param_name"));
			param.set("params_value", p.get("param_value"));
		}
	}
}
