/*
 * Bridges connector calls to the platform workflow service and its tables. initiateWorkflow starts
 * a process for each business id that has none yet, running under a proxy user's context and
 * restoring the caller's context afterwards. getStatusByIds asks the service once per business
 * key, while getWorkflowState queries the live execution table by instance id and falls back to
 * the history table when nothing is found. Both status paths build WorkflowInfo records and turn
 * the numeric suspension state into a state name through getWfState.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.db.tx.TX;
import kd.bos.service.ServiceFactory;
import kd.bos.workflow.api.BizProcessStatus;
import kd.bos.workflow.api.IWorkflowService;
import kd.isc.iscb.platform.core.connector.WorkflowInfo;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 标准工作流工具类
 *
 */
public final class ExecuteWfUtil {
	public static List<WorkflowInfo> initiateWorkflow(String entity, String operation, List<String> idList, String proxyUser,
			Map<String, Object> extendInfo) {
		// Existing process statuses for all ids are fetched in one call, before the context is
		// switched to the proxy user.
		Map<String, List<BizProcessStatus>> bizProcessStatus = ((IWorkflowService) ServiceFactory
				.getService(IWorkflowService.class)).getBizProcessStatus(idList.toArray(new String[0]));

		RequestContext ctx = RequestContext.get();
		try {
			ContextUtil.restoreAndGetContext(ctx, proxyUser);
			for (String id : idList) {
				List<BizProcessStatus> statuses = bizProcessStatus.get(id);
				// An id with no status entry, or an empty one, has no process yet, so only such
				// ids are triggered; ids that already have a process are skipped.
				if (statuses == null || statuses.size() <= 0) {
					((IWorkflowService) ServiceFactory.getService(IWorkflowService.class))
							.tryTriggerProcess(id, operation, entity, extendInfo);
				}
			}
		} finally {
			// Runs even when triggering fails, so the caller's original context is always put back
			// on the thread.
			RequestContextCreator.restoreForMQ(ctx);
		}

		return null;
	}

	public static List<WorkflowInfo> getStatusByIds(List<String> idList) {
		List<WorkflowInfo> list = new ArrayList(idList.size());

		for (String id : idList) {
			Map<String, Object> row = ((IWorkflowService) ServiceFactory.getService(IWorkflowService.class))
					.getProcessInstancePropertiesByBusinesskey(id);
			// Ids for which the service returns no properties are left out, so the list can be
			// shorter than idList.
			if (row != null) {
				WorkflowInfo info = new WorkflowInfo(D.s(row.get("processInstanceId")), D.s(row.get("name")),
						WorkflowInfo.State.valueOf(getWfState(D.s(row.get("suspensionState")))), D.s(row.get("businessKey")),
						D.t(row.get("createDate")), null, D.s(row.get("procdefid")));

				list.add(info);
			}
		}

		return list;
	}

	/**
	 * Maps suspension codes 1, 2 and 3 to Running, Suspended and Completed; a null code counts as
	 * Completed, and any other code gives null.
	 */
	private static String getWfState(String state) {
		if (state == null) {
			return "Completed";
		}
		String value = null;
		switch (state) {
		case "1":
			value = "Running";
			break;
		case "2":
			value = "Suspended";
			break;
		case "3":
			value = "Completed";
			break;
		default:
			break;
		}
		return value;
	}

	public static List<WorkflowInfo> getWorkflowState(List<String> workflowInstanceIdList) {
		Connection conn = TX.getConnection("wfs", true, new String[0]);
		try {
			String sql = "select fprocinstid processInstanceId,fbusinesskey businessKey,fprocdefid procdefid,fsuspensionstate suspensionState,fcreatedate createDate,fmodifydate,fname name  from t_wf_execution where fprocinstid in ";
			List<WorkflowInfo> list = getWorkflowInfos(workflowInstanceIdList, conn, sql);
			// The history table is queried only when the execution table yields no rows; its
			// select has no suspension column, so those rows map to Completed through getWfState.
			if (list.isEmpty()) {
				sql = "SELECT fprocinstid processInstanceId,fbusinesskey businessKey,fprocdefid procdefid,fcreatedate createDate,fmodifydate,fname name,fendtime FROM t_wf_hiprocinst  where fprocinstid in ";
				list.addAll(getWorkflowInfos(workflowInstanceIdList, conn, sql));
			}

			return list;
		} catch (Exception e) {
			throw new IscBizException(e);
		} finally {
			DbUtil.close(conn);
		}
	}

	private static List<WorkflowInfo> getWorkflowInfos(List<String> workflowInstanceIdList, Connection conn, String sql) {
		List<Object> values = new ArrayList(workflowInstanceIdList.size());
		List<Integer> types = new ArrayList(workflowInstanceIdList.size());
		StringBuilder sqlStr = new StringBuilder();
		sqlStr.append(sql);
		// setFilter appends the placeholder list and fills values and types in step, so the
		// statement and its bindings stay aligned.
		setFilter(workflowInstanceIdList, values, types, sqlStr);
		return getWorkflowInfos(conn, values, types, sqlStr);
	}

	private static List<WorkflowInfo> getWorkflowInfos(Connection conn, List<Object> values, List<Integer> types,
			StringBuilder sqlStr) {
		List<DataRow> dataRows = DbUtil.executeList(conn, sqlStr.toString(), values, types);

		List<WorkflowInfo> list = new ArrayList(dataRows.size());

		for (DataRow row : dataRows) {
			// Column aliases are read back in lower case here, unlike the property keys used by
			// getStatusByIds.
			WorkflowInfo info = new WorkflowInfo(D.s(row.get("processinstanceid")), D.s(row.get("name")),
					WorkflowInfo.State.valueOf(getWfState(D.s(row.get("suspensionstate")))), D.s(row.get("businesskey")),
					D.t(row.get("createdate")), null, D.s(row.get("procdefid")));

			list.add(info);
		}

		return list;
	}

	private static void setFilter(List<String> workflowInstanceIdList, List<Object> values, List<Integer> types,
			StringBuilder sqlStr) {
		// For three ids this yields " (?,?,?)" with three BIGINT bindings; each id string is
		// converted to a long through D.l.
		sqlStr.append(" (");
		for (int i = 0; i < workflowInstanceIdList.size(); i++) {
			if (i > 0) {
				sqlStr.append(',');
			}
			sqlStr.append('?');
			types.add(Types.BIGINT);
			values.add(Long.valueOf(D.l(workflowInstanceIdList.get(i))));
		}
		sqlStr.append(')');
	}
}
