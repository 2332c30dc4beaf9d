/*
 * Splits a batch of incoming rows into inserts and updates with one query, instead of one lookup
 * per row. matchesBatchMode must return true before classifyBatchData is called, because
 * classifyBatchData assumes exactly one candidate key and reads it without checks.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.util.dt.D;

/**
 * 批量保存时按候选键一次查出已存在的单据，代替逐行查询。
 */
public class BatchExecutor {

	/**
	 * This judgeFields key holds the names of the candidate key fields.
	 */
	private static final String CANDIDATE_KEYS = "$";

	/**
	 * 只有一个表头候选键字段、且每行都没有主键值而有候选键值时，才能批量分类。
	 */
	public static boolean matchesBatchMode(String entity, List<Map<String, Object>> batch,
			Map<String, List<String>> judgeFields, String pk) {
		List<String> keys = judgeFields.get(CANDIDATE_KEYS);
		// A key name containing a dot is rejected, which keeps entry-level fields out; only a
		// single header key qualifies.
		if (keys == null || keys.size() != 1 || keys.get(0).indexOf('.') >= 0) {
			return false;
		}
		String key = keys.get(0);
		for (Map<String, Object> row : batch) {
			// One row that already has a primary key, or that lacks a candidate key value,
			// disables batch mode for the whole batch.
			if (row.get(pk) != null || row.get(key) == null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 候选键值已存在的行放入待更新列表（并写入找到的主键），其余放入待新增列表。
	 */
	public static void classifyBatchData(String entity, List<Map<String, Object>> batch,
			Map<String, List<String>> judgeFields, List<Map<String, Object>> insertList,
			List<Map<String, Object>> updateList) {
		MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
		String pk = type.getPrimaryKey().getName();
		String key = judgeFields.get(CANDIDATE_KEYS).get(0);
		List<Object> values = new ArrayList<Object>(batch.size());
		for (Map<String, Object> row : batch) {
			// Values are cast to the field's type so the in filter matches stored values; lookups
			// below then compare both sides as strings.
			values.add(RetrieveData.cast(type, key, row.get(key)));
		}
		Map<String, Object> ids = new HashMap<String, Object>();
		QFilter filter = new QFilter(key, "in", values);
		for (DynamicObject o : QueryServiceHelper.query(entity, pk + "," + key, new QFilter[] { filter })) {
			ids.put(D.s(o.get(key)), o.get(pk));
		}
		for (int i = 0; i < batch.size(); i++) {
			Map<String, Object> row = batch.get(i);
			// For example, rows with codes A and B, where only A exists, put A (now carrying its
			// id) into updateList and B into insertList. Duplicate codes in the batch all receive
			// the same id.
			Object id = ids.get(D.s(values.get(i)));
			if (id == null) {
				insertList.add(row);
			} else {
				row.put(pk, id);
				updateList.add(row);
			}
		}
	}
}
