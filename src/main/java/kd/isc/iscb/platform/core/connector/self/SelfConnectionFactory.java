package kd.isc.iscb.platform.core.connector.self;

import java.sql.Connection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.WorkflowInfo;
import kd.isc.iscb.platform.core.connector.ischub.EventSrcUtil;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.io.ObjectReader;

/**
 * 连接类型self（本平台自身）的连接工厂：实体数据的查询和保存、元数据、微服务信息和工作流都在当前账套中完成。
 */
public class SelfConnectionFactory implements ConnectionFactory {

	@Override
	public ConnectionWrapper create(DynamicObject config) {
		return new SelfConnection(this, config);
	}

	/**
	 * 能读取当前账套的实体目录即为连通。
	 */
	@Override
	public void test(ConnectionWrapper cn) {
		MetaList.loadEntities();
	}

	@Override
	public Map<String, MetaType> getMetaList(ConnectionWrapper cn) {
		return MetaList.get();
	}

	@Override
	public Map<String, Object> getServiceInfo(ConnectionWrapper cn, String serviceName) {
		return ServiceInfo.get(serviceName);
	}

	@Override
	public List<Map<String, Object>> getServiceInfoX(ConnectionWrapper cn, String serviceName) {
		return ServiceInfo.getX(serviceName);
	}

	@Override
	public ObjectReader<Map<String, Object>> query(ConnectionWrapper cn, String entity, Map<String, Object> requires,
			List<Map<String, Object>> filters, List<Map<String, String>> orders) {
		return RetrieveData.get(entity, requires, filters, orders);
	}

	@Override
	public Response doBizAction(ConnectionWrapper cn, String entity, Map<String, Object> data,
			Map<String, List<String>> access, List<String> targetActions, String proxyUser) {
		return DoBizAction.execute(entity, data, access, targetActions, null, proxyUser);
	}

	@Override
	public Response doBizAction(ConnectionWrapper cn, String entity, Map<String, Object> data,
			Map<String, List<String>> access, List<String> targetActions, Map<String, Object> targetActionParams,
			String proxyUser) {
		return DoBizAction.execute(entity, data, access, targetActions, targetActionParams, proxyUser);
	}

	@Override
	public List<Response> doBatchBizAction(ConnectionWrapper cn, String entity, List<Map<String, Object>> records,
			String idField, Map<String, List<String>> access, String targetAction, String proxyUser) {
		return doBatchBizAction(cn, entity, records, idField, access, targetAction, null, proxyUser);
	}

	@Override
	public List<Response> doBatchBizAction(ConnectionWrapper cn, String entity, List<Map<String, Object>> records,
			String idField, Map<String, List<String>> access, String targetAction, Map<String, Object> targetActionParams,
			String proxyUser) {
		return DoBizAction.batchExecute(entity, records, idField, access, Collections.singletonList(targetAction),
				targetActionParams, proxyUser);
	}

	@Override
	public boolean supportsBizBatchAction(ConnectionWrapper cn) {
		return true;
	}

	@Override
	public List<WorkflowInfo> initiateWorkflow(ConnectionWrapper cn, String entity, String action, List<String> idList,
			String proxyUser, Map<String, Object> extendInfo) {
		return ExecuteWfUtil.initiateWorkflow(entity, action, idList, proxyUser, extendInfo);
	}

	@Override
	public List<WorkflowInfo> queryWorkflowState(ConnectionWrapper cn, String entity, String operation,
			List<String> idList) {
		return ExecuteWfUtil.getStatusByIds(idList);
	}

	@Override
	public List<WorkflowInfo> getWorkflowState(ConnectionWrapper cn, List<String> workflowInstanceIdList) {
		return ExecuteWfUtil.getWorkflowState(workflowInstanceIdList);
	}

	@Override
	public boolean supportsEvent() {
		return true;
	}

	/**
	 * 订阅单据的操作事件：单据执行这些操作后，其数据推给触发器。
	 */
	@Override
	public void attachEvents(ConnectionWrapper cn, String app, EventBindingUtil.TriggerType type, long sourceId,
			String service, String[] matchers, Map<String, Object> targetServiceParmas) {
		Connection c = TX.getConnection("ISCB", false);
		try {
			EventBindingUtil.attachEvents(c, app, type, sourceId, service, matchers, targetServiceParmas);
		} finally {
			DbUtil.close(c, true);
		}
	}

	@Override
	public void detachEvents(ConnectionWrapper cn, String app, EventBindingUtil.TriggerType type, long sourceId,
			String service) {
		Connection c = TX.getConnection("ISCB", false);
		try {
			EventBindingUtil.detachEvents(c, app, type, sourceId, service);
		} finally {
			DbUtil.close(c, true);
		}
	}

	@Override
	public List<Map<String, Object>> getEventSrcInfo(ConnectionWrapper cn, String name) {
		return EventSrcUtil.getMataInfo(name);
	}
}
