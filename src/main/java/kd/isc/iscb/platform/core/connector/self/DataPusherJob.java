/*
 * Pushes business data changed by an entity operation to the event triggers registered for that
 * entity and operation, as a job run by JobEngine. A job is built from loaded objects at submit
 * time, or rebuilt by DataPusherJobFactory from the JSON that getParam writes, so any field that
 * must survive a resubmission goes through that JSON. For delete operations the row data is
 * captured per trigger when the job is created; for other operations only primary keys are kept
 * and rows are loaded when run() executes. Each trigger is pushed in batches or one row at a time,
 * and outcomes are saved as event records. A trigger whose push throws is resubmitted alone with a
 * growing delay, until a failure on the fourth run is thrown.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.self.triggerhandler.LoggerLevelEnum;
import kd.isc.iscb.platform.core.dc.DataCopyTask;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.connector.EventBindingCache.EventArgs;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.data.ArrayUtils;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 推送业务数据到目标系统
 */
public class DataPusherJob implements Job {
	private String entity;
	private String op;
	/**
	 * Holds either a list of primary keys (non-delete) or a map from trigger key to captured row
	 * maps (delete); run() casts it according to isDelete and op.
	 */
	private Object data;
	private String title;
	private long jobId;
	private String triggerType;
	private String triggerId;
	/**
	 * Number of times run() has executed, including earlier runs restored from param; drives retry
	 * delay, the retry limit and the title prefix.
	 */
	private int count;
	private boolean isDelete;

	/**
	 * Delete jobs, chosen by op name or by the flag, store each object converted with the required
	 * fields of every trigger, keyed by getTriggerKey, so the rows are taken from the objects at
	 * submit time instead of being loaded later; other jobs keep only the primary keys.
	 */
	private DataPusherJob(long jobId, String entity, String op, DynamicObject[] objects, List<EventArgs> triggers, boolean isDelete) {
		this.jobId = jobId;
		this.entity = entity;
		this.op = op;
		this.title = entity + "." + op + ":" + StringUtil.join(getIds(objects));
		if (op.equalsIgnoreCase("delete") || isDelete) {
			Map<String, Object> data = new HashMap<String, Object>(triggers.size());
			for (EventArgs args : triggers) {
				data.put(getTriggerKey(args), cast(objects, args));
			}
			this.data = data;
			this.isDelete = true;
		} else {
			List<Object> data = getIds(objects);
			this.data = data;
			this.isDelete = false;
		}
	}

	private List<Object> getIds(DynamicObject[] objects) {
		List<Object> data = new ArrayList<Object>(objects.length);
		for (DynamicObject obj : objects) {
			data.add(obj.getPkValue());
		}
		return data;
	}

	private List<Map<String, Object>> cast(DynamicObject[] objects, EventArgs args) {
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>(objects.length);
		Map<String, Object> requiredFields = args.getRequiredFields();
		for (DynamicObject obj : objects) {
			data.add(DynamicObjectUtil.object2Map(obj, requiredFields));
		}
		return data;
	}

	/**
	 * Id-only job with jobId 0, so getParam leaves jobId out; isDelete keeps its default false.
	 */
	private DataPusherJob(String entity, String op, List<Object> ids) {
		this.jobId = 0;
		this.entity = entity;
		this.op = op;
		this.title = entity + "." + op + ":" + StringUtil.join(ids);
		this.data = ids;
	}

	@Override
	public long getJobId() {
		return jobId;
	}

	/**
	 * jobId, triggerId/triggerType and count are written only when set, so a first-run job with no
	 * trigger filter carries just entity, op, data and isDelete; the restoring constructor reads
	 * the same keys back.
	 */
	@Override
	public String getParam() {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		if (jobId != 0) {
			map.put("jobId", jobId);
		}
		map.put("entity", entity);
		map.put("op", op);
		map.put("data", data);
		if (triggerId != null) {
			map.put("triggerId", triggerId);
			map.put("triggerType", triggerType);
		}
		if (count > 0) {
			map.put("count", count);
		}
		map.put("isDelete", isDelete);
		return Json.toString(map);
	}

	DataPusherJob(String title, String param) {
		this.title = title;
		@SuppressWarnings("unchecked")
		Map<String, Object> map = (Map<String, Object>) Json.toObject(param);
		this.entity = (String) map.get("entity");
		this.op = (String) map.get("op");
		this.data = map.get("data");
		this.jobId = D.l(map.get("jobId"));
		this.triggerId = D.s(map.get("triggerId"));
		this.triggerType = D.s(map.get("triggerType"));
		this.count = D.i(map.get("count"));
		this.isDelete = D.x(map.get("isDelete"));
	}

	/**
	 * Looks up the triggers currently registered for entity and op; a job resubmitted for one
	 * failing trigger narrows to the entry matching both triggerId and triggerType, and gets an
	 * empty list if that trigger is no longer registered.
	 */
	private List<EventArgs> findTriggers() {
		List<EventArgs> triggers = RegisterOpActionQueue.findTriggers(entity, op);
		if (triggerId == null) {
			return triggers;
		}
		for (EventArgs args : triggers) {
			if (Objects.equals(triggerId, args.getTriggerId()) && Objects.equals(triggerType, args.getTriggerType())) {
				return Collections.singletonList(args);
			}
		}
		return Collections.emptyList();
	}

	/**
	 * Same key is used to build delete data in the constructor and to read it in pushDeleteEvent,
	 * so both sides must produce identical strings.
	 */
	private String getTriggerKey(EventArgs args) {
		return args.getTriggerId() + ":" + args.getTriggerType();
	}

	/**
	 * Count 0 returns the plain title and count 1 prefixes "R[1]:". From count 2 on, the first
	 * five characters of title are dropped before the new prefix, which is the length of an
	 * "R[n]:" prefix with one digit, e.g. "R[1]:x.save:7" becomes "R[2]:x.save:7".
	 */
	@Override
	public String getTitle() {
		switch (count) {
		case 0:
			return title;
		case 1:
			return "R[" + count + "]:" + title;
		default:
			return "R[" + count + "]:" + title.substring(5);
		}
	}

	@Override
	public JobFactory getFactory() {
		return new DataPusherJobFactory();
	}

	@Override
	public long getOwnerId() {
		return 0;
	}

	@Override
	public boolean isLightTask() {
		return true;
	}

	@Override
	public void run() {
		// Incremented before pushing so handleException sees the number of this run.
		count++;
		if (isDelete || op.equalsIgnoreCase("delete")) {
			pushDeleteEvent();
		} else {
			pushOtherEvent();
		}
	}

	@Override
	public int getPriority() {
		return -2000000;
	}

	private void pushOtherEvent() {
		MainEntityType meta = EntityMetadataCache.getDataEntityType(entity);
		List<Object> ids = new ArrayList<Object>(16);
		// Each stored id is converted to the type of the entity's id field before loading or
		// filtering.
		for (Object o : (List<?>) data) {
			ids.add(RetrieveData.castSingleValue(meta, "id", o));
		}

		List<EventArgs> triggers = findTriggers();
		IerpDataPusher pusher = new IerpDataPusher();
		if (RegisterOpActionQueue.useBatchPusher()) {
			int batchSize = RegisterOpActionQueueX.getBatchSize();
			// Exceptions escaping one trigger are handled for that trigger only, so the remaining
			// triggers still run; push failures on rows are caught and logged deeper down and do
			// not reach here.
			for (EventArgs args : triggers) {
				try {
					batchPushFromIds(pusher, ids, args, batchSize);
				} catch (Exception e) {
					handleException(args, e);
				}
			}
		} else {
			for (EventArgs args : triggers) {
				try {
					oneByOnePushFromIds(pusher, ids, args);
				} catch (Exception e) {
					handleException(args, e);
				}
			}
		}
	}

	/**
	 * The delay grows with count: run 1 resubmits after 5 minutes, run 2 after 10, run 3 after 15;
	 * a failure on run 4 is logged with state "F" and rethrown.
	 */
	private void handleException(EventArgs args, Exception e) {
		if (count > 3) {
			outputFailedLog("ERROR", data, args, e, false);
			throw D.e(e);
		}
		// The trigger filter and a zero jobId are set only while submitting, so the resubmitted
		// copy's param names this trigger alone and has no jobId; finally restores them because
		// this job continues with its other triggers.
		this.triggerId = args.getTriggerId();
		this.triggerType = args.getTriggerType();
		long jobId = this.jobId;
		this.jobId = 0;
		try {
			Timestamp scheduledTime = new Timestamp(System.currentTimeMillis() + count * 5 * 60 * 1000);
			JobEngine.submit(this, scheduledTime);
		} finally {
			this.triggerId = null;
			this.triggerType = null;
			this.jobId = jobId;
		}
	}

	private void batchPushFromIds(IerpDataPusher pusher, List<Object> ids, EventArgs args, int batchSize) {
		// A batch size of zero or less sends all ids in a single push.
		if (batchSize <= 0) {
			batchPushFromIds(pusher, ids, args);
		} else {
			List<List<Object>> split = ArrayUtils.split(ids, batchSize);
			for (List<Object> batch : split) {
				batchPushFromIds(pusher, batch, args);
			}
		}
	}

	private void batchPushFromIds(IerpDataPusher pusher, List<Object> batch, EventArgs args) {
		Map<String, Object> requires = args.getRequiredFields();
		if (requires != null) {
			batchPushWithRequires(pusher, batch, args, requires);
		} else {
			batchPushNoRequires(pusher, batch, args);
		}
	}

	/**
	 * Loads full objects, so every field is pushed; ids that load nothing are reported as omitted
	 * afterwards. A push failure for the batch is saved with its rows and not rethrown, so it does
	 * not trigger a retry.
	 */
	private void batchPushNoRequires(IerpDataPusher pusher, List<Object> batch, EventArgs args) {
		MainEntityType entity = EntityMetadataCache.getDataEntityType(this.entity);
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>(batch.size());
		List<Object> pushed = new ArrayList<Object>(batch.size());
		for (DynamicObject bo : BusinessDataServiceHelper.load(batch.toArray(), entity)) {
			Map<String, Object> row = DynamicObjectUtil.object2Map(bo);
			Object id = row.get("id");
			pushed.add(id);
			RegisterOpActionQueue.addAdditional(row, op, id, null, this.entity);
			rows.add(row);
		}
		try {
			if (pushed.size() > 0) {
				pusher.push(new SelfConnection(), args.getIscHub(), args.getTriggerType(), args.getTriggerId(), rows);
				outputSuccessLog("BATCH_" + pushed.size(), pushed, args);
			}
		} catch (Exception e) {
			outputFailedLog("BATCH_" + pushed.size(), rows, args, e, true);
		}
		outputOmittedLog(batch, pushed, args);
	}

	/**
	 * Reads only the trigger's required fields through a query that also applies the trigger's
	 * client filters, so ids failing those filters are never read and end up in the omitted
	 * report.
	 */
	private void batchPushWithRequires(IerpDataPusher pusher, List<Object> batch, EventArgs args, Map<String, Object> requires) {
		List<Map<String, Object>> filters = prepareFilters(batch, requires);
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>(batch.size());
		List<Object> pushed = new ArrayList<Object>(batch.size());
		ObjectReader<Map<String, Object>> reader = RetrieveData.get(this.entity, requires, filters, Collections.emptyList());
		try {
			// More than one filter means client filters were applied in this query; each row
			// returned is then marked with #FILTER_IGNORE.
			boolean clientFiltered = filters.size() > 1;
			for (Map<String, Object> row = reader.read(); row != null; row = reader.read()) {
				Object id = row.get("id");
				pushed.add(id);
				RegisterOpActionQueue.addAdditional(row, op, id, requires, this.entity);
				if (clientFiltered) {
					row.put("#FILTER_IGNORE", Boolean.TRUE);
				}
				rows.add(row);
			}
		} finally {
			// Closed before pushing, so the reader is released even when reading throws.
			reader.close();
		}
		try {
			if (pushed.size() > 0) {
				pusher.push(new SelfConnection(), args.getIscHub(), args.getTriggerType(), args.getTriggerId(), rows);
				outputSuccessLog("BATCH_" + pushed.size(), pushed, args);
			}
		} catch (Exception e) {
			outputFailedLog("BATCH_" + pushed.size(), rows, args, e, true);
		}
		outputOmittedLog(batch, pushed, args);
	}

	private void oneByOnePushFromIds(IerpDataPusher pusher, List<Object> ids, EventArgs args) {
		Map<String, Object> requires = args.getRequiredFields();
		if (requires != null) {
			oneByOnePushWithRequires(pusher, ids, args, requires);
		} else {
			oneByOnePushNoRequires(pusher, ids, args);
		}
	}

	/**
	 * One SelfConnection is shared by all rows; each row is pushed and logged separately, so one
	 * failing row does not stop the rest.
	 */
	private void oneByOnePushNoRequires(IerpDataPusher pusher, List<Object> ids, EventArgs args) {
		MainEntityType entity = EntityMetadataCache.getDataEntityType(this.entity);
		SelfConnection cn = new SelfConnection();
		List<Object> pushed = new ArrayList<Object>(ids.size());
		for (DynamicObject bo : BusinessDataServiceHelper.load(ids.toArray(), entity)) {
			Map<String, Object> row = DynamicObjectUtil.object2Map(bo);
			Object id = row.get("id");
			pushed.add(id);
			RegisterOpActionQueue.addAdditional(row, op, id, null, this.entity);
			try {
				pusher.push(cn, args.getIscHub(), args.getTriggerType(), args.getTriggerId(), Collections.singletonList(row));
				outputSuccessLog(String.valueOf(id), id, args);
			} catch (Exception e) {
				outputFailedLog(String.valueOf(id), row, args, e, true);
			}
		}
		outputOmittedLog(ids, pushed, args);
	}

	/**
	 * Pushes each row as soon as it is read, with a new SelfConnection per row; the reader is
	 * closed in finally even if reading throws.
	 */
	private void oneByOnePushWithRequires(IerpDataPusher pusher, List<Object> ids, EventArgs args, Map<String, Object> requires) {
		List<Object> pushed = new ArrayList<Object>(ids.size());
		List<Map<String, Object>> filters = prepareFilters(ids, requires);
		ObjectReader<Map<String, Object>> reader = RetrieveData.get(this.entity, requires, filters, Collections.emptyList());
		try {
			boolean clientFiltered = filters.size() > 1;
			for (Map<String, Object> row = reader.read(); row != null; row = reader.read()) {
				Object id = row.get("id");
				pushed.add(id);
				RegisterOpActionQueue.addAdditional(row, op, id, requires, this.entity);
				if (clientFiltered) {
					row.put("#FILTER_IGNORE", Boolean.TRUE);
				}
				try {
					pusher.push(new SelfConnection(), args.getIscHub(), args.getTriggerType(), args.getTriggerId(), Collections.singletonList(row));
					outputSuccessLog(String.valueOf(id), id, args);
				} catch (Exception e) {
					outputFailedLog(String.valueOf(id), row, args, e, true);
				}
			}
		} finally {
			reader.close();
		}
		outputOmittedLog(ids, pushed, args);
	}

	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> prepareFilters(List<Object> ids, Map<String, Object> requires) {
		Map<String, Object> idFilter = new LinkedHashMap<String, Object>(4);
		idFilter.put("filter_left_bracket", "(");
		idFilter.put("filter_column", "id");
		idFilter.put("filter_compare", "in");
		idFilter.put("filter_value", ids);
		idFilter.put("filter_right_bracket", ")");
		if (requires == null) {
			return Collections.singletonList(idFilter);
		}

		List<Map<String, Object>> clientFilters = (List<Map<String, Object>>) requires.get("#FILTERS");
		if (CollectionUtils.isEmpty(clientFilters)) {
			return Collections.singletonList(idFilter);
		}

		List<Map<String, Object>> filters = new ArrayList<Map<String, Object>>(clientFilters.size() + 1);
		idFilter.put("filter_link", "AND");
		filters.add(idFilter);
		for (Map<String, Object> filter : clientFilters) {
			// Copies each client filter so append does not change the maps stored in requires,
			// which are reused for the next batch.
			Map<String, Object> map = new LinkedHashMap<String, Object>(filter);
			filters.add(map);
		}
		Map<String, Object> first = filters.get(1);
		append(first, "filter_left_bracket", "(");
		Map<String, Object> last = filters.get(filters.size() - 1);
		append(last, "filter_right_bracket", ")");
		return filters;
	}

	/**
	 * Appends after any existing value, so a filter that already opens with "(" ends up with "((".
	 */
	private void append(Map<String, Object> map, String key, String s) {
		String old = D.s(map.get(key));
		if (old == null) {
			map.put(key, s);
		} else {
			map.put(key, old + s);
		}
	}

	@SuppressWarnings("unchecked")
	private void pushDeleteEvent() {
		IerpDataPusher pusher = new IerpDataPusher();
		Map<String, List<Map<String, Object>>> data = (Map<String, List<Map<String, Object>>>) this.data;
		List<EventArgs> triggers = findTriggers();
		if (RegisterOpActionQueue.useBatchPusher()) {
			int batchSize = RegisterOpActionQueueX.getBatchSize();
			for (EventArgs args : triggers) {
				try {
					List<Map<String, Object>> list = data.get(getTriggerKey(args));
					batchPushDeleteEvent(pusher, list, args, batchSize);
				} catch (Exception e) {
					handleException(args, e);
				}
			}
		} else {
			for (EventArgs args : triggers) {
				try {
					List<Map<String, Object>> list = data.get(getTriggerKey(args));
					oneByOnePushDeleteEvent(pusher, list, args);
				} catch (Exception e) {
					handleException(args, e);
				}
			}
		}
	}

	private void oneByOnePushDeleteEvent(IerpDataPusher pusher, List<Map<String, Object>> list, EventArgs args) {
		if (list == null) {
			return;
		}
		SelfConnection cn = new SelfConnection();
		for (Map<String, Object> row : list) {
			Object id = row.get("id");
			RegisterOpActionQueue.addAdditional(row, op, null, null, this.entity);
			try {
				pusher.push(cn, args.getIscHub(), args.getTriggerType(), args.getTriggerId(), Collections.singletonList(row));
				outputSuccessLog(String.valueOf(id), id, args);
			} catch (Exception e) {
				outputFailedLog(String.valueOf(id), row, args, e, true);
			}
		}
	}

	/**
	 * Every row gets its additional data first, with no id passed; rows are then pushed in chunks
	 * of batchSize, or all together when batchSize is zero or less, and each chunk's failure is
	 * logged without stopping the next.
	 */
	private void batchPushDeleteEvent(IerpDataPusher pusher, List<Map<String, Object>> list, EventArgs args, int batchSize) {
		if (list == null) {
			return;
		}
		for (Map<String, Object> row : list) {
			RegisterOpActionQueue.addAdditional(row, op, null, null, this.entity);
		}
		SelfConnection cn = new SelfConnection();
		if (batchSize <= 0) {
			try {
				pusher.push(cn, args.getIscHub(), args.getTriggerType(), args.getTriggerId(), list);
				outputSuccessLog("BATCH_" + list.size(), list, args);
			} catch (Exception e) {
				outputFailedLog("BATCH_" + list.size(), list, args, e, true);
			}
		} else {
			List<List<Map<String, Object>>> split = ArrayUtils.split(list, batchSize);
			for (List<Map<String, Object>> batch : split) {
				try {
					pusher.push(cn, args.getIscHub(), args.getTriggerType(), args.getTriggerId(), batch);
					outputSuccessLog("BATCH_" + batch.size(), batch, args);
				} catch (Exception e) {
					outputFailedLog("BATCH_" + batch.size(), batch, args, e, true);
				}
			}
		}
	}

	private static Log logger = LogFactory.getLog(DataCopyTask.class);

	/**
	 * Ids requested but not pushed: for batch [1,2,3] and pushed [1,3], omitted is {2} and dataId
	 * is "2"; two omitted ids would give dataId "IGNORED_2". WARN saves an event with state "N",
	 * INFO only writes a log line, and other levels record nothing.
	 */
	private void outputOmittedLog(List<Object> batch, List<Object> pushed, EventArgs args) {
		HashSet<Object> omitted = new HashSet<Object>(batch);
		omitted.removeAll(pushed);
		if (omitted.isEmpty()) {
			return;
		}
		LoggerLevelEnum level = RegisterOpActionQueueX.parseLoggerLevel(args.getRequiredFields());
		if (level == LoggerLevelEnum.WARN) {
			String json = "REPUSH_NOT_SUPPORTED: " + Json.toString(omitted, true);
			String dataId = omitted.size() == 1 ? String.valueOf(omitted.iterator().next()) : "IGNORED_" + omitted.size();
			String state = "N";
			String error = ResManager.loadKDString("单据不满足事件监听配置的过滤条件", "RegisterOpActionQueueX_0", "isc-iscb-platform-core");
			saveEventArgs(args, state, dataId, json, error);
		} else if (level == LoggerLevelEnum.INFO) {
			logger.info("isc_event_omitted, entity=" + entity + ", op=" + op + ", trigger=" + args + ", ids=" + omitted);
		}
	}

	private void outputFailedLog(String dataId, Object data, EventArgs args, Exception e, boolean repushSupported) {
		// repushSupported is false only when retries are exhausted. The data is then tagged as not
		// repushable and the state is fixed at "F" instead of being derived from the exception.
		String json = repushSupported ? Json.toString(data, true) : "REPUSH_NOT_SUPPORTED: " + Json.toString(data, true);
		String state = repushSupported ? EventBindingUtil.getFailedState(e) : "F";
		String error = StringUtil.toString(e);
		saveEventArgs(args, state, dataId, json, error);
	}

	/**
	 * Successes are saved, with state "S", only when the tenant property ISC_JOB_PUSHER_LOG_ALL is
	 * "true".
	 */
	private void outputSuccessLog(String dataId, Object data, EventArgs args) {
		String log_all = ContextUtil.getTenantProperty("ISC_JOB_PUSHER_LOG_ALL");
		if ("true".equals(log_all)) {
			String json = "REPUSH_NOT_SUPPORTED: " + Json.toString(data, true);
			String state = "S";
			String error = null;
			saveEventArgs(args, state, dataId, json, error);
		}
	}

	/**
	 * Any failure while saving is caught and logged, so recording an outcome never changes the
	 * result of a push or a retry.
	 */
	private void saveEventArgs(EventArgs args, String state, String dataId, String data, String error) {
		try {
			Connection cn = TX.getConnection("ISCB", false);
			try {
				EventBindingUtil.saveEventArgs(cn, entity, op, dataId, args.getIscHub(), args.getTriggerType(),
						args.getTriggerId(), data, error, state);
			} finally {
				DbUtil.close(cn, true);
			}
		} catch (Throwable e) {
			logger.error("failed_to_save_isc_event, entity=" + entity + ", op=" + op, e);
		}
	}

	/**
	 * Treats the job as a delete only when the operation name is "delete", ignoring case.
	 */
	public static void submit(long jobId, String entityKey, String operationKey, DynamicObject[] objects, List<EventArgs> triggers) {
		submit(jobId, entityKey, operationKey, objects, triggers, "delete".equalsIgnoreCase(operationKey));
	}

	public static void submit(long jobId, String entityKey, String operationKey, DynamicObject[] objects, List<EventArgs> triggers, boolean isDelete) {
		try {
			JobEngine.submit(new DataPusherJob(jobId, entityKey, operationKey, objects, triggers, isDelete));
		} catch (Exception e) {
			// A duplicate primary key on t_isc_job_inst is ignored, so submitting a job with the
			// same jobId again does not throw.
			if (!DbUtil.isPrimaryKeyDuplicated(e, "t_isc_job_inst")) {
				throw e;
			}
		}
	}

	/**
	 * Creates an id-only job with jobId 0 and no trigger filter.
	 */
	public static void submit(String entity, String operation, List<Object> ids) {
		JobEngine.submit(new DataPusherJob(entity, operation, ids));
	}
}
