/*
 * Re-runs the data copy for the records of one data-comparison execution whose compensate state is
 * 'N' or 'F'. execute picks the copy schema from the comparison config, then compensateForProgress
 * counts the pending detail rows, registers the execution as a back task and streams the rows
 * through doJob. Each row's JSON payload yields a primary-key value, which is either queued for a
 * batched direct data copy or copied on its own through an "in" filter on that key. Per-record
 * outcomes are written back to the detail table as 'S' or 'F', and success counts are added to the
 * execution's fexecute_count. One autocommit connection reads and a separate manual-commit
 * connection applies the count updates.
 */
package kd.isc.iscb.platform.core.datacomp.util;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.isc.iscb.platform.core.cache.data.DataCopySchema;
import kd.isc.iscb.platform.core.cache.data.DataCopyTrigger;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.platform.core.datacomp.param.Counter;
import kd.isc.iscb.platform.core.datacomp.param.DataCompSchema;
import kd.isc.iscb.platform.core.datacomp.param.DataCompstConsumer;
import kd.isc.iscb.platform.core.datacomp.param.Repository;
import kd.isc.iscb.platform.core.dc.e.DataCopyAttachment;
import kd.isc.iscb.platform.core.dc.e.DataCopyInput;
import kd.isc.iscb.platform.core.dc.e.DataCopyMapping;
import kd.isc.iscb.platform.core.dc.e.DataCopyOidLookup;
import kd.isc.iscb.platform.core.dc.e.DataCopyOutput;
import kd.isc.iscb.platform.core.dc.e.DataCopyParam;
import kd.isc.iscb.platform.core.dc.e.MarkedReader;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

public class CompensateUtil {

	/**
	 * 按每条报文
	 * 
	 * @param data_comp_id
	 * @param executionId
	 * @param refresher
	 */
	public static void execute(long data_comp_id, Object executionId, IProgressRefresher refresher) {
		DynamicObject comp = DataCompSchema.get(data_comp_id);
		Object trigger = comp.get("trigger");
		long dcTriggerId = comp.getLong("data_copy_trigger_id");
		Counter counter = new Counter();
		// Precedence: a non-zero data_copy_trigger_id wins over the trigger object, which wins
		// over data_copy_id. Only the first branch passes a trigger entity, and doJob detects that
		// case by its entity name.
		if (dcTriggerId != 0L) {
			DynamicObject dataCopyTrigger = DataCopyTrigger.get(comp.getLong("data_copy_trigger_id"));
			compensateForProgress(executionId, dataCopyTrigger, refresher, counter);
		} else if (trigger != null) {
			DynamicObject triggerSchema = (DynamicObject) trigger;
			DynamicObject schema = DataCopySchema.get(D.l(triggerSchema.getPkValue()));
			compensateForProgress(executionId, schema, refresher, counter);
		} else {
			DynamicObject schema = DataCopySchema.get(comp.getLong("data_copy_id"));
			compensateForProgress(executionId, schema, refresher, counter);
		}
	}

	/**
	 * 按每条报文
	 * 
	 * @param executionId
	 * @param schema
	 * @param refresher
	 */
	public static void dataCompensate(String executionId, DynamicObject schema, IProgressRefresher refresher,
			Counter counter) {
		compensateForProgress(executionId, schema, refresher, counter);
	}

	/**
	 * 按每条报文
	 * 
	 * @param executionId
	 * @param refresher
	 */
	private static void compensateForProgress(Object executionId, DynamicObject schema, IProgressRefresher refresher,
			Counter counter) {
		// The execution id is bound as a single VARCHAR, and the same binding serves both the
		// count query and the row query.
		List<Object> values = Collections.singletonList(D.s(executionId));
		List<Integer> types = Collections.singletonList(Types.VARCHAR);

		String sql = "select fsource_data,fsource_data_tag from t_isc_data_comp_exe_det "
				+ "where fdata_comp_exe = ? and (fcompensate_state = 'N' or fcompensate_state = 'F')";

		String sql2 = "select count(1) from t_isc_data_comp_exe_det "
				+ "where fdata_comp_exe = ? and (fcompensate_state = 'N' or fcompensate_state = 'F')";

		// The select connection autocommits, while the update connection does not, so updateCount
		// must commit it explicitly.
		boolean autoCommit = true;

		Connection cnForSelect = TX.__getAloneConnection("ISCB", autoCommit, null, new String[0]);
		Connection cnForUpdate = TX.__getAloneConnection("ISCB", false, null, new String[0]);
		try {
			// Registration lets checkCancelSignal observe a cancel request for this execution; the
			// finally block always unregisters it, even after a failure.
			SignalManager.registerBackTask(executionId.toString());
			int totalCount = D.i(DbUtil.executeScalar(cnForSelect, sql2, values, types));
			counter.setSyn_total_count(totalCount);
			// With zero pending rows the progress display is reset and no job runs.
			if (totalCount == 0) {
				if (refresher != null) {
					refresher.reset();
				}
				return;
			}

			doJob(executionId, schema, refresher, values, types, sql, cnForSelect, cnForUpdate, counter);
		} catch (Exception e) {
			saveErrorLog(e, executionId);
			if (e instanceof TaskCancelException) {
				if (refresher != null) {
					refresher.notifyCancel();
				}
				throw (TaskCancelException) e;
			}
			if (refresher != null) {
				refresher.notifyError();
			}
		} finally {
			DbUtil.close(cnForSelect);
			DbUtil.close(cnForUpdate);
			SignalManager.unregisterTask(executionId.toString());
		}
	}

	private static void doJob(Object executionId, DynamicObject schema, IProgressRefresher refresher,
			List<Object> values, List<Integer> types, String sql, Connection cnForSelect, Connection cnForUpdate,
			Counter counter) {
		// For a trigger schema the key comes from the data copy the trigger references; otherwise
		// it comes from the schema's own source schema.
		boolean useDataCopyTrigger = "isc_data_copy_trigger".equals(schema.getDataEntityType().getName());
		// 获取主键字段
		String primaryKey = useDataCopyTrigger ? getPrimaryKeyByTriggerSchema(schema) : getPrimaryKey(schema);
		// A null key means the source schema has no primary-key field or has more than one
		// distinct one, so records could not be filtered.
		if (primaryKey == null) {
			String tips = ResManager.loadKDString("执行补偿时没有获取到源对象的主键字段，（需要利用主键字段过滤源单数据），请检查集成对象的属性是否同步了主键字段。",
					"CompensateUtil_2", "isc-iscb-platform-core");
			throw new IscBizException(tips);
		}
		Repository repository = new Repository();
		repository.setPrimaryKey(primaryKey);
		repository.setExecutionId(executionId);
		repository.setTotalCount(counter.getSyn_total_count());

		// 查询需要补偿的记录
		ObjectReader<DataRow> reader = DbUtil.executeQuery(cnForSelect, sql, values, types, 500);
		try {
			int batchSize = CompensateDoDataCopy.getCompensateBatchSize();
			boolean directRunDataCopy = CompensateDoDataCopy.compensateRunDataCopyFlag();
			for (Map<String, Object> src = readSource(reader); src != null; src = readSource(reader)) {
				checkCancelSignal();
				Object fsource_data = getSourceData(src);
				// Rows whose payload does not parse to a Map are skipped and keep their current
				// compensate state.
				if (!(fsource_data instanceof Map)) {
					continue;
				}
				Map sourceData = (Map) fsource_data;
				// In direct mode keys accumulate in the repository. For example, with a batch size
				// of 100, adding the 100th key triggers a run.
				if (directRunDataCopy) {
					repository.addCompList(sourceData.get(primaryKey));
					if (repository.getCompList().size() >= batchSize) {
						CompensateDoDataCopy.directRunDataCopy(executionId, schema, refresher, cnForUpdate, counter,
								repository, primaryKey);
					}
				} else {
					compensateData(executionId, schema, refresher, cnForUpdate, counter, sourceData, primaryKey,
							repository);
				}
			}
			if (directRunDataCopy && !repository.getCompList().isEmpty()) {// 补完之后或者少于批次大小时，直接处理列表
				CompensateDoDataCopy.directRunDataCopy(executionId, schema, refresher, cnForUpdate, counter, repository,
						primaryKey);
			}
		} finally {
			DbUtil.close(reader);
		}
	}

	private static void compensateData(Object executionId, DynamicObject schema, IProgressRefresher refresher,
			Connection cn, Counter counter, Map sourceData, String primaryKey, Repository repository) {
		// In single-record mode the repository's list, filter, param and consumer are replaced for
		// every row, so no state carries over between records.
		List<Object> list = Collections.singletonList(D.s(sourceData.get(primaryKey)));
		repository.setCompList(list);
		List<Map<String, Object>> filterItems = constructFilterItems(primaryKey, list);
		repository.setFilter(filterItems);
		DataCopyParam param = new DataCopyParam(schema, filterItems);
		repository.setParam(param);
		DataCompstConsumer consumer = new DataCompstConsumer(param.getTargetSchema(), param);
		repository.setConsumer(consumer);
		int count = executeDataCompstForProgress(repository, refresher, counter);
		// Only successes are added to fexecute_count, and updateCount commits them on the update
		// connection.
		updateCount(executionId, cn, count);
	}

	private static Object getSourceData(Map<String, Object> src) {
		String fsource_data_tag = D.s(src.get("fsource_data_tag"));
		Object fsource_data;
		// A non-empty fsource_data_tag takes priority and has its CR, LF and tab characters
		// stripped before parsing; otherwise fsource_data is parsed as it is.
		if (StringUtil.isEmpty(fsource_data_tag)) {
			fsource_data = Json.toObject(D.s(src.get("fsource_data")));
		} else {
			fsource_data = Json.toObject(fsource_data_tag.replaceAll("[\r\n\t]", ""));
		}
		return fsource_data;
	}

	/**
	 * 每执行完一次补偿操作，就更新执行次数（每条源单数据算一次执行）
	 * 
	 * @param executionId
	 * @param cn
	 * @param count
	 */
	public static void updateCount(Object executionId, Connection cn, int count) {
		// Zero or negative counts skip both the update and the commit.
		if (count <= 0) {
			return;
		}
		// count is an int, so concatenating it only inserts digits and an optional sign.
		String sql = "update t_isc_data_comp_exe "
				+ "set fmodifytime=?, fexecute_count = fexecute_count + " + count + " where fid = ?";
		DbUtil.executeUpdate(cn, sql,
				Arrays.<Object>asList(new Timestamp(System.currentTimeMillis()), D.s(executionId)),
				Arrays.asList(Types.TIMESTAMP, Types.VARCHAR));
		try {
			// The commit runs only on a manual-commit connection; a commit failure is logged
			// rather than thrown.
			if (!cn.getAutoCommit()) {
				cn.commit();
			}
		} catch (SQLException e) {
			saveErrorLog(e, executionId);
		}
	}

	private static void checkCancelSignal() {
		SignalManager.checkCancelSignal();
	}

	/**
	 * 记录执行错误日志
	 * 
	 * @param error
	 * @param data_comp_exe_id
	 */
	public static void saveErrorLog(Throwable error, Object data_comp_exe_id) {
		DynamicObject log = BusinessDataServiceHelper.newDynamicObject("isc_data_comp_exe_det");

		log.set("data_comp_exe", data_comp_exe_id);
		log.set("createtime", new Timestamp(System.currentTimeMillis()));
		// A null error still produces a log row, with a single-space message.
		String message = " ";
		if (error != null) {
			message = String.format(ResManager.loadKDString("执行失败，%s", "CompensateUtil_1", "isc-iscb-platform-core"),
					StringUtil.toString(error));
		}
		// The message column keeps at most 50 characters. message_tag holds the full text only
		// when it is longer than 50, and is null otherwise.
		log.set("message", StringUtil.trim(message, 50));
		log.set("message_tag", message.length() > 50 ? message : null);

		OperationServiceHelper.executeOperate("save", "isc_data_comp_exe_det", new DynamicObject[] { log },
				OperateOption.create());
	}

	/**
	 * 根据触发器上绑定的数据同步方案获取主键字段
	 * 
	 * @param triggerSchema
	 * @return
	 */
	public static String getPrimaryKeyByTriggerSchema(DynamicObject triggerSchema) {
		long dataCopyId = triggerSchema.getLong("data_copy_id");
		DynamicObject dc = BusinessDataServiceHelper.loadSingle(dataCopyId, "isc_data_copy");
		return getPrimaryKey(dc);
	}

	public static String getPrimaryKey(DynamicObject schema) {
		String pk = null;
		long src_schema_id = schema.getLong("source_schema_id");
		DynamicObject src_schema = MetaDataSchema.get(src_schema_id);
		// Scans the source schema's properties for is_primary_key flags. For example, flags on id
		// and id return "id", flags on id and number return null, and no flag at all returns null.
		for (DynamicObject item : src_schema.getDynamicObjectCollection("prop_entryentity")) {
			if (item.getBoolean("is_primary_key")) {
				String field = D.s(item.get("prop_name"));
				if (pk != null && !field.equals(pk)) {
					return null;
				}
				pk = field;
			}
		}
		return pk;
	}

	/**
	 * 执行补偿
	 * 
	 * @param executionId
	 * @param primaryKey  数据同步指定的主键字段
	 * @param list
	 * @return
	 */
	public static int executeDataCompst(Object executionId, String primaryKey, List<Object> list,
			DynamicObject schema) {
		// Serves callers that already hold the key list. Direct mode delegates to
		// runDataCopyByLog; otherwise a single pass copies all the keys with no refresher and a
		// throwaway Counter, and the success count is returned.
		boolean directRunDataCopy = CompensateDoDataCopy.compensateRunDataCopyFlag();
		Repository repository = new Repository();
		repository.setPrimaryKey(primaryKey);
		repository.setExecutionId(executionId);
		repository.setTotalCount(list.size());
		repository.setCompList(list);
		if (directRunDataCopy) {
			return CompensateDoDataCopy.runDataCopyByLog(executionId, schema, primaryKey, repository);
		} else {
			List<Map<String, Object>> filterItems = constructFilterItems(primaryKey, list);
			repository.setFilter(filterItems);
			DataCopyParam param = new DataCopyParam(schema, filterItems);
			repository.setParam(param);
			DataCompstConsumer consumer = new DataCompstConsumer(param.getTargetSchema(), param);
			repository.setConsumer(consumer);
			return executeDataCompstBySchema(repository, null, new Counter());
		}
	}

	/**
	 * 执行补偿
	 * 
	 * @param repository
	 * @param refresher
	 * @param counter
	 * @return
	 */
	private static int executeDataCompstForProgress(Repository repository, IProgressRefresher refresher,
			Counter counter) {
		return executeDataCompstBySchema(repository, refresher, counter);
	}

	/**
	 * 补偿同步数据
	 * 
	 * @param repository
	 * @param refresher
	 * @param counter
	 * @return
	 */
	private static int executeDataCompstBySchema(Repository repository, IProgressRefresher refresher, Counter counter) {
		// Input and output are disposed even when the copy throws, with output disposed before
		// input.
		DataCopyInput input = new DataCopyInput(repository.getParam());
		DataCopyOutput output = new DataCopyOutput(repository.getConsumer());
		try {
			return doDataCopy(input, output, repository, refresher, counter);
		} finally {
			dispose(input, output);
		}
	}

	private static int doDataCopy(DataCopyInput input, DataCopyOutput output, Repository repository,
			IProgressRefresher refresher, Counter counter) {
		// Each record read goes through attachment handling, mapping, OID restoration and a write
		// unless marked ignored, and is then flagged 'S'. Any exception flags it 'F' with the
		// error text, and the loop moves on to the next record.
		DataCopyMapping mapping = new DataCopyMapping(repository.getParam());
		Object pk = null;
		int errCount = 0;
		int sucCount = 0;
		for (Map<String, Object> src = input.read(); src != null; src = input.read()) {
			try {
				// The key is captured before any processing so that a failure later in the same
				// record is attributed to it.
				pk = src.get(repository.getPrimaryKey());

				DataCopyAttachment.handleAttachmentFile(repository.getParam(), src); // 处理附件
				Map<String, Object> tar = mapping.translateAll(src);

				DataCopyOidLookup.restoreFromOidMapping(repository.getParam(), src, tar);
				if (!MarkedReader.isIgnored(tar)) {
					output.write(tar);
				}
				updateCompensateState(repository.getExecutionId(), Collections.singletonList(pk), "S", "");
				sucCount++;
				counter.incSyn_suc_count(1);
			} catch (Exception error) {
				errCount++;
				counter.incSyn_err_count(1);
				String message = StringUtil.toString(error);
				updateCompensateState(repository.getExecutionId(), Collections.singletonList(pk), "F", message);
			}
		}

		if (refresher != null) {
			// When the filter matched nothing, every requested key counts as an error for
			// progress; for example, one missing key gives 0 successes and 1 error. The return
			// value stays the success count.
			if (sucCount == 0 && errCount == 0) {
				errCount = repository.getCompList().size();
			}
			refresher.setCount(sucCount, errCount);
			refresher.refresh(sucCount + errCount, repository.getTotalCount());
		}

		return sucCount;
	}

	/**
	 * pkValue is the execution id and pk is a list of source keys; a null for either leaves the
	 * state unchanged.
	 */
	private static void updateCompensateState(Object pkValue, List pk, String flag, String exception) {
		if (pkValue == null || pk == null) {
			return;
		}
		String sql = "update t_isc_data_comp_exe_det set fcompensate_state = ?,"
				+ "fcompensate_log = ? ,fcompensate_log_tag = ? where fdata_comp_exe = ? and fsrc_pk in (?)";
		// List.toString gives "[108]", and stripping the brackets binds "108" as the single value
		// of the in clause.
		String s = pk.toString();

		String exception_tag = "";
		// An empty message is stored as a single space with an empty tag. A longer one keeps at
		// most 80 characters in the log column, and the full text goes in the tag only when it
		// exceeds 80.
		if (StringUtil.isEmpty(exception)) {
			exception = " ";
		} else {
			exception_tag = (exception.length() > 80) ? exception : null;
			exception = StringUtil.trim(exception, 80);
		}

		List<Object> values = Arrays.asList(flag, exception, exception_tag, pkValue, s.substring(1, s.length() - 1));
		List<Integer> types = Arrays.asList(new Integer[] { Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
				Types.VARCHAR });
		// A failed update is retried once, and a second failure propagates to the caller.
		try {
			executeUpdate(sql, values, types);
		} catch (Exception e) {
			executeUpdate(sql, values, types);
		}
	}

	private static void executeUpdate(String sql, List<Object> values, List<Integer> types) {
		// Each state update runs on its own connection, independent of the compensation
		// connections.
		Connection cn = TX.getConnection("ISCB", false, new String[0]);
		try {
			DbUtil.executeUpdate(cn, sql, values, types);
		} finally {
			DbUtil.close(cn, true);
		}
	}

	private static DataCopyParam initByParams(String primaryKey, List<Object> list, DynamicObject schema) {
		List<Map<String, Object>> filterItems = constructFilterItems(primaryKey, list);
		return new DataCopyParam(schema, filterItems);
	}

	private static Map<String, Object> readSource(ObjectReader<DataRow> srcReader) {
		// Raw DataRows become plain maps through CompUtil.dataRow2Map, and the null at the end of
		// input passes through to end the caller's loop.
		Map<String, Object> data = (Map) srcReader.read();
		if (data != null) {
			data = CompUtil.dataRow2Map(data);
		}
		return data;
	}

	/**
	 * 构造过滤项
	 * 
	 * @param primaryKey  字段 例如填写id即可
	 * @param filterItems 执行过滤的值列表 例如[108,109,110,112]等
	 * @return List<Map<String, Object>>格式如下： [{ "filter_left_bracket" : "("
	 *         "filter_column" : "id" , "filter_compare" : "in" , "filter_value" :
	 *         "['108','109','110','112']" "filter_right_bracket" : ")" }]
	 */
	public static List<Map<String, Object>> constructFilterItems(String primaryKey, List<Object> filterItems) {
		// A null list yields one empty map instead of an "in" condition.
		if (filterItems == null) {
			return Collections.singletonList(new HashMap<String, Object>(0));
		}
		Map<String, Object> item = new HashMap<String, Object>();
		item.put("filter_left_bracket", '(');
		item.put("filter_column", primaryKey);
		item.put("filter_compare", "in");
		// Each value is quoted, with commas between values but not after the last. For example,
		// [108,109] gives "['108','109']", and an empty list gives "[]".
		StringBuilder sb = new StringBuilder(filterItems.size());
		sb.append('[');
		int i = 1;
		for (Object filterItem : filterItems) {
			sb.append('\'');
			sb.append(filterItem);
			sb.append('\'');
			if (i++ < filterItems.size()) {
				sb.append(',');
			}
		}
		sb.append(']');
		item.put("filter_value", sb.toString());
		item.put("filter_right_bracket", ')');
		return Collections.singletonList(item);
	}

	private static void dispose(DataCopyInput input, DataCopyOutput output) {
		output.dispose();
		input.dispose();
	}
}
