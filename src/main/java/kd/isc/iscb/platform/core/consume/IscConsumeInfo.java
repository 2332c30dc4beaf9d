/*
 * Collects timing statistics per account in memory and periodically writes them to
 * t_isc_res_consume_stat. Callers time a bill task or service flow and call recordOnce, which
 * finds or creates a ResConsumeItem keyed by entity type, primary key and title in the current
 * account's map. The scheduled job replaces the account's map with an empty one and turns each
 * item that has invocations into an insert row. It then batches the inserts and resubmits itself
 * in any case.
 */
package kd.isc.iscb.platform.core.consume;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.id.IDService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.consume.res.ResConsumeItem;
import kd.isc.iscb.platform.core.dc.DataCopyTask;
import kd.isc.iscb.platform.core.task.LightTask;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.misc.Triple;

/**
 * 集成云消耗资源调用统计信息
 *
 */
public class IscConsumeInfo {
	private static final ConcurrentHashMap<String, Map<Triple<String, Object, String>, ResConsumeItem>> cache = new ConcurrentHashMap<>();

	/**
	 * Re-reads after putIfAbsent, so concurrent callers for the same account all get the one map
	 * that won.
	 */
	public static Map<Triple<String, Object, String>, ResConsumeItem> get() {
		String account = RequestContext.get().getAccountId();
		Map<Triple<String, Object, String>, ResConsumeItem> map = cache.get(account);
		if (map != null) {
			return map;
		}
		cache.putIfAbsent(account, new ConcurrentHashMap<Triple<String, Object, String>, ResConsumeItem>());
		return cache.get(account);
	}

	public static void initConsumeRecordJob() {
		ScheduleManager.submit(createJob(), 60 * 60);
	}

	/**
	 * 不断执行的异步统计消耗资源调用信息的job
	 */
	public static LightTask createJob() {
		LightTask task = new LightTask() {
			// Built from the account id and class name, so each account has its own job id.
			private String id = RequestContext.get().getAccountId() + getClass().getName();

			@Override
			public String getId() {
				return id;
			}

			@Override
			public void run() {
				String accountId = RequestContext.get().getAccountId();
				// Swapping in a fresh map first means recordings made during the write go to the
				// next cycle. If the previous value was null, nothing has been recorded since the
				// last run or clear, and the insert is skipped.
				Map<Triple<String, Object, String>, ResConsumeItem> current = cache.put(accountId, new ConcurrentHashMap<Triple<String, Object, String>, ResConsumeItem>());
				try {
					if (current == null) {
						return;
					}
					update(current);
				} catch (Exception e) {
					logger.warn("保存集成云脚本/值转换规则耗时信息失败", e);
				} finally {
					// Runs even on the early return or a failure, which keeps the job repeating.
					ScheduleManager.submit(this, 60 * 60);
				}
			}
		};
		return task;
	}

	private static void update(Map<Triple<String, Object, String>, ResConsumeItem> itemMap) {
		String sql = "INSERT INTO t_isc_res_consume_stat (fid,fres_type,fres_number,fremark,ftotal_consume_time,ftotal_invoke_count,favg_consume_time,frecord_time) VALUES(?,?,?,?,?,?,?,?)";
		List<List<Object>> insertParams = getInsertParams(itemMap);
		List<Integer> types = Arrays.asList(Types.BIGINT, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.BIGINT, Types.INTEGER, Types.INTEGER, Types.TIMESTAMP);
		saveConsumeStat(sql, insertParams, types);
	}

	private static List<List<Object>> getInsertParams(Map<Triple<String, Object, String>, ResConsumeItem> itemMap) {
		List<List<Object>> insertParams = new ArrayList<>(itemMap.size());
		for (Map.Entry<Triple<String, Object, String>, ResConsumeItem> itemEntry : itemMap.entrySet()) {
			ResConsumeItem item = itemEntry.getValue();
			List<Object> values = innerGetItemParams(item);
			if (values != null) {
				insertParams.add(values);
			}
		}
		return insertParams;
	}

	/**
	 * Returns null for items with no invocations, so they produce no row and no division by zero.
	 * The average uses integer division, for example 1000 ms over 3 calls gives 333. A null remark
	 * is stored as a single space.
	 */
	private static List<Object> innerGetItemParams(ResConsumeItem item) {
		long millis = System.currentTimeMillis();
		int invokeTimes = D.i(item.getInvokeTimes());
		if (invokeTimes <= 0) {
			return null;
		}
		Timestamp now = new Timestamp(millis);
		long id = IDService.get().genLongId();
		String res_type = D.s(item.getEntityType());
		String res_number = item.getEntityNummber();
		String remark = D.s(item.getResRemark());
		String res_remark = remark == null ? " " : remark;
		long totalTimeSpan = D.l(item.getTotalTimeSpan());
		long avgTime = totalTimeSpan / invokeTimes;
		return Arrays.asList(new Object[] { id, res_type, res_number,res_remark, totalTimeSpan, invokeTimes, avgTime, now });
	}

	private static void saveConsumeStat(String sql, List<List<Object>> insertParams, List<Integer> types) {
		// Returns without opening a connection when no item has invocations.
		if (insertParams.isEmpty()) {
			return;
		}
		Connection cn = TX.getConnection("ISCB", false);
		try {
			DbUtil.executeBatch(cn, sql, insertParams, types);
		} finally {
			DbUtil.close(cn, true);
		}
	}

	/**
	 * 根据数据库资源对象，记录执行一次单据处理任务的耗时
	 */
	public static void recordOnce(long start, DynamicObject entity, String title) {
		Map<Triple<String, Object, String>, ResConsumeItem> map = get();
		innerRecord(start, entity.getDataEntityType().getName(), entity.getString("number"), title, entity.getPkValue(), map);
	}

	/**
	 * 根据服务流程，记录执行一次服务流程任务的耗时
	 */
	public static void recordOnce(long start, Flow flow, String title) {
		Map<Triple<String, Object, String>, ResConsumeItem> map = get();
		Map<String, Object> attributes = flow.getAttributes();
		innerRecord(start, "isc_service_flow", D.s(attributes.get("flow_number")), title, attributes.get("flow_id"), map);
	}

	/**
	 * Uses putIfAbsent and then get, so concurrent first recordings of the same key share one
	 * item.
	 */
	private static void innerRecord(long start, String entityType, String flowNumber, String title, Object pkValue, Map<Triple<String, Object, String>, ResConsumeItem> map) {
		Triple<String, Object, String> triple = new Triple<String, Object, String>(entityType, pkValue, title);
		ResConsumeItem item = map.get(triple);
		if (item == null) {
			map.putIfAbsent(triple, new ResConsumeItem(entityType,flowNumber, title));
			item = map.get(triple);
		}
		item.recordOnce(start);
	}

	/**
	 * 删除当前统计信息
	 */
	public static void clear() {
		// After this, the next get creates a fresh map, and the job's next run finds no previous
		// map and writes nothing.
		String account = RequestContext.get().getAccountId();
		cache.remove(account);
	}

	private static Log logger = LogFactory.getLog(DataCopyTask.class);
}
