/*
 * Runs a list of "entity.operation" action strings against a target record inside a new
 * transaction. The first action decides the path: if it contains ".delete", the record matched by
 * the "$" judge fields is deleted; otherwise TableUtil runs it as a TableAction. When that first
 * step neither skips nor deletes, each later action is applied to the saved record by its id. Any
 * throwable marks the transaction for rollback and is rethrown.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.connector.TableAction;
import kd.isc.iscb.util.connector.TableUtil;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Pair;

public class DoDataAction {

	/**
	 * The actions list must be non-empty, because its first element chooses how the whole call
	 * proceeds.
	 */
	public static Response execute(Connection cn, Map<String, Object> data, Table mainTable, Map<String, Pair<Table, String>> entryTables, Map<String, List<String>> judgeFields,
			List<String> actions) {
		try (TXHandle $ = TX.requiresNew()) {
			try {
			String first = actions.get(0);
			// A first action such as "bd_x.delete" takes the delete path; no follow-up actions run
			// after a delete.
			if (first.contains(".delete")) {
				return deleteAction(cn, mainTable, data, first, judgeFields);
			} else {
				Response res = TableUtil.doAction(cn, data, mainTable, entryTables, judgeFields, TableAction.valueOf(first));//执行第一个动作
				// A NOP or DELETE result has no record left to operate on, so the follow-up
				// actions are skipped.
				if (res.getType() == SaveDataType.NOP || res.getType() == SaveDataType.DELETE) {
					return res;
				}
				// 再执行其他动作
				Object id = res.getId();
				doFollowActions(actions, id, first);
				return res;
			}
			} catch (Throwable e) {
				// Marking rollback before rethrowing makes closing the handle undo every change
				// made so far in this transaction.
				$.markRollback();
				throw e;
			}
		}
	}

	private static Response deleteAction(Connection cn, Table mainTable, Map<String, Object> data, String firstAction, Map<String, List<String>> judgeFields) {
		// The "$" entry of judgeFields holds the fields used to find the existing main-table row;
		// no match returns NOP and records the reason in the data map.
		Object id = TableUtil.queryPrimaryKey(data, mainTable, null, judgeFields.get("$"), cn);
		if (id == null) {
			data.put("$reason", ResManager.loadKDString("待删除的数据在目标中不存在，故忽略。", "K3CloudBizAction_52", "isc-iscb-platform-core", new Object[0]));
			return new Response(null, SaveDataType.NOP, null);
		}
		// The entity is the text before the first dot, e.g. "bd_x.delete" gives "bd_x".
		int i = firstAction.indexOf('.');
		String entity = firstAction.substring(0, i);
		ExecutionData.delete(entity, D.s(id));
		return new Response(D.s(id), SaveDataType.DELETE, null);
	}

	private static void doFollowActions(List<String> actions, Object id, String first) {
		DynamicObject obj = null;
		for (String action : actions) {
			// Entries equal to the first action, including repeats of it, are not run again.
			if (!first.equals(action)) {
				if (action.contains(".")) {
					int i = action.indexOf('.');
					String entity = action.substring(0, i);
					String operation = action.substring(i + 1);
					// A save or delete after the first action is rejected with an error naming
					// both actions.
					if ("save".equals(operation) || "delete".equals(operation)) {
						throw new IscBizException(String.format(ResManager.loadKDString("%1$s操作之后不应该再操作%2$s，请调整方案。", "DoDataAction_2", "isc-iscb-platform-core", new Object[0]), actions.get(0), action));
					}
					// The loaded object is reused while consecutive actions target the same
					// entity, so "a.submit", "a.audit" loads "a" once; it is reloaded when the
					// entity changes.
					if (obj == null || !obj.getDataEntityType().getName().equals(entity)) {
						obj = BusinessDataServiceHelper.loadSingle(id, entity);
					}
					ExecutionData.execute(obj, operation);
				}
			}
		}
	}
}
