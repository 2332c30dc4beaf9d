/*
 * Defines the contract a connector type implements to open connections and exchange metadata,
 * data, events, attachments and workflow calls with an external system. Only create and test are
 * abstract. Most other operations default to throwing UnsupportedOperationException, returning a
 * neutral value, or forwarding to a simpler overload, so an implementation overrides only what its
 * system supports. Capability flags such as supportsEvent, supportsRemoteDeploy and
 * supportsBizBatchAction return false by default. The batch-upsert path feeds getUpsertSql,
 * prepareDataList and prepareTypes into a single executeBatch call on the connection wrapper.
 */
package kd.isc.iscb.platform.core.connector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.connector.InitResult;
import kd.isc.iscb.util.connector.PermissionMode;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.TableUtil;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.io.AbstractInputStream;
import kd.isc.iscb.util.io.AbstractOutputStream;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Pair;

public abstract interface ConnectionFactory {
	/**
	 * Builds the wrapper from the connector configuration record; every other method then receives
	 * that wrapper as cn.
	 */
	public abstract ConnectionWrapper create(DynamicObject config);

	/**
	 * Abstract, so every connection type has to supply its own connectivity check.
	 */
	public abstract void test(ConnectionWrapper cn);

	public default void callbackTest(ConnectionWrapper cn) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns a new empty, modifiable map by default, so a connector with no metadata list yields
	 * an empty result rather than null.
	 */
	public default Map<String, MetaType> getMetaList(ConnectionWrapper cn) {
		return new HashMap<>();
	}

	public default boolean clearCacheAfterSyn() {
		return false;
	}

	public default List<Map<String, Object>> getEntityInfo(ConnectionWrapper cn, String name) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Flag paired with the three-argument getEntityInfoWithParams. It is false by default, and
	 * that overload still throws unless it is overridden.
	 */
	default boolean getEntityInfoWithParams() {
		return false;
	}

	public default List<Map<String, Object>> getEntityInfoWithParams(ConnectionWrapper cn, String name,
			Map<String, Object> inputData) {
		throw new UnsupportedOperationException();
	}

	public default Map<String, Object> getEnumInfo(ConnectionWrapper cn, String name) {
		throw new UnsupportedOperationException();
	}

	public default Map<String, Object> getServiceInfo(ConnectionWrapper cn, String service_name) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Wraps the single getServiceInfo result in a one-element immutable list. Because
	 * getServiceInfo throws by default, this method also throws unless one of the two is
	 * overridden.
	 */
	public default List<Map<String, Object>> getServiceInfoX(ConnectionWrapper cn, String service_name) {
		return Collections.singletonList(getServiceInfo(cn, service_name));
	}

	public default ObjectReader<Map<String, Object>> query(ConnectionWrapper cn, String entity,
			Map<String, Object> targetTable, List<Map<String, Object>> filters, List<Map<String, String>> orders) {
		throw new UnsupportedOperationException();
	}

	public default Response doBizAction(ConnectionWrapper cn, String entity, Map<String, Object> data,
			Map<String, List<String>> access, List<String> target_actions, String proxy_user) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Discards targetActionParams and forwards to the six-argument overload, so a connector that
	 * takes no action parameters only needs to implement that overload.
	 */
	public default Response doBizAction(ConnectionWrapper cn, String entity, Map<String, Object> data,
			Map<String, List<String>> access, List<String> target_actions,
			Map<String, Object> targetActionParams, String proxy_user) {

		return doBizAction(cn, entity, data, access, target_actions, proxy_user);
	}

	/**
	 * Builds a one-entry map keyed by the action, then forwards to the list-based overload. For
	 * example, action "save" with params P becomes the map {save=P} and the list [save]. The call
	 * therefore ends wherever the subclass overrides further down the chain.
	 */
	public default Response doBizAction(ConnectionWrapper cn, String entity, Map<String, Object> data,
			Map<String, List<String>> access, String target_action, Map<String, Object> targetActionParams, String proxy_user) {
		Map<String, Object> actionParams = new HashMap<>(1);
		actionParams.put(target_action, targetActionParams);
		return doBizAction(cn, entity, data, access, Collections.singletonList(target_action), actionParams,
				proxy_user);
	}

	public default List<Response> doBatchBizAction(ConnectionWrapper cn, String entity,
			List<Map<String, Object>> records, String idField, Map<String, List<String>> access,
			String target_action, String proxy_user) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Discards targetActionParams and delegates to the seven-argument batch overload, which throws
	 * unless it is overridden.
	 */
	public default List<Response> doBatchBizAction(ConnectionWrapper cn, String entity,
			List<Map<String, Object>> records, String idField, Map<String, List<String>> access,
			String target_action, Map<String, Object> targetActionParams, String proxy_user) {

		return doBatchBizAction(cn, entity, records, idField, access, target_action, proxy_user);
	}

	/**
	 * Default false; callers can check this before using doBatchBizAction.
	 */
	public default boolean supportsBizBatchAction(ConnectionWrapper cn) {
		return false;
	}

	public default Response doDataAction(ConnectionWrapper cn, Map<String, Object> data,
			Table mainTable, Map<String, Pair<Table, String>> entryTables,
			Map<String, List<String>> access, List<String> hubDataActions) {
		throw new UnsupportedOperationException();
	}

	public default Object callService(ConnectionWrapper cn, String service, Map<String, Object> inputs,
			String proxyUser) {
		throw new UnsupportedOperationException();
	}

	public default Response callDataHandler(ConnectionWrapper cn, String handler,
			Map<String, Object> inputs, Map<String, List<String>> access, String proxyUser) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Default false; the attachEvents and detachEvents defaults below both throw.
	 */
	public default boolean supportsEvent() {
		return false;
	}

	public default void detachEvents(ConnectionWrapper cn, String app, EventBindingUtil.TriggerType type, long sourceId,
			String service) {
		throw new UnsupportedOperationException();
	}

	public default void attachEvents(ConnectionWrapper cn, String app, EventBindingUtil.TriggerType type, long sourceId,
			String service, String[] matchers, Map<String, Object> targetServiceParams) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Default false, matching deploy and undeploy, which throw unless overridden.
	 */
	public default boolean supportsRemoteDeploy() {
		return false;
	}

	public default void deploy(ConnectionWrapper cn, String solution, String subsystem,
			PermissionMode permissionMode) {
		throw new UnsupportedOperationException();
	}

	public default void undeploy(ConnectionWrapper cn, String accountId, String tag, String subsystem) {
		throw new UnsupportedOperationException();
	}

	public default void pushPermission(ConnectionWrapper connector, Map<Object, Object> permission,
			String subsystem) {
		throw new UnsupportedOperationException();
	}

	public default void rePushEventData(ConnectionWrapper cn, List<Object> ids) {
		throw new UnsupportedOperationException();
	}

	public default Map<String, InitResult> checkInitState(ConnectionWrapper cn, Map<String, Object> req,
			String subsystem) {
		throw new UnsupportedOperationException();
	}

	public default Map<String, InitResult> initEnv(ConnectionWrapper cn, Map<String, Object> env,
			String subsystem) {
		throw new UnsupportedOperationException();
	}

	public default void invokeCallbackHandler(ConnectionWrapper cn, String handler,
			Map<String, Object> recordInfo) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns false when action is a suffix of the name STRUCT, for example "STRUCT" itself. An
	 * action that merely contains STRUCT somewhere else still counts as having metadata.
	 */
	public default boolean hasMetaData(String entity, String action, ConnectionWrapper cn) {
		return !(MetaType.STRUCT.name()).endsWith(action);
	}

	public default void raiseEvent(ConnectionWrapper cn, String eventName,
			Map<String, Object> eventSource) {
		DynamicObject cfg = cn.getConfig();

		// Names the system in the message as name(number) from the connection config; for example,
		// name ERP and number 01 give "ERP(01)". When the wrapper has no config, a localized
		// current-account-set label is used instead. The method always ends by throwing.
		String system = (cfg == null) ? ResManager.loadKDString("当前账套", "ConnectionFactory_0",
				"isc-iscb-platform-core", new Object[0])
				: (cfg.get("name") + "(" + cfg.get("number") + ")");
		throw new UnsupportedOperationException(
				String.format(ResManager.loadKDString("“%s”不支持集成事件通知。", "ConnectionFactory_6",
						"isc-iscb-platform-core", new Object[0]), system));
	}

	/**
	 * Throws rather than returning false, so calling it on a connector without an override raises
	 * an exception instead of answering no.
	 */
	public default boolean supportsAttachment(ConnectionWrapper cn) {
		throw new UnsupportedOperationException();
	}

	public default boolean isAttachmentChanged(ConnectionWrapper cn, Map<String, Object> fileInfo,
			String md5Code) {
		throw new UnsupportedOperationException();
	}

	public default AbstractInputStream getAttachmentReader(ConnectionWrapper cn, Map<String, Object> fileInfo) {
		throw new UnsupportedOperationException();
	}

	public default AbstractOutputStream getAttachmentWriter(ConnectionWrapper cn, Map<String, Object> fileInfo) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns null, not an empty list, when not overridden.
	 */
	public default List<Map<String, Object>> retrieveAttachList(ConnectionWrapper cn,
			Map<String, Object> param) {
		return null;
	}

	/**
	 * Returns -1 without reading cleaningScheme when not overridden.
	 */
	public default int removeLogs(ConnectionWrapper cn, Map<String, Object> cleaningScheme) {
		return -1;
	}

	public default String netSpeedTest(ConnectionWrapper cn) {
		throw new UnsupportedOperationException(ResManager.loadKDString(
				"只有EAS、苍穹、数据库代理等连接类型支持网速测试。", "ConnectionFactory_2",
				"isc-iscb-platform-core", new Object[0]));
	}

	/**
	 * Uses the same system-naming rule as raiseEvent and always throws, with a Botp-specific
	 * message.
	 */
	default List<String> invokeBotp(ConnectionWrapper cn, String botpNumber, List<String> idList, String proxyUser,
			Map<String, Object> extendInfo) {
		DynamicObject cfg = cn.getConfig();

		String system = (cfg == null) ? ResManager.loadKDString("当前账套", "ConnectionFactory_0",
				"isc-iscb-platform-core", new Object[0])
				: (cfg.get("name") + "(" + cfg.get("number") + ")");
		throw new UnsupportedOperationException(
				String.format(ResManager.loadKDString("“%s”不支持Botp调用。", "ConnectionFactory_7",
						"isc-iscb-platform-core", new Object[0]), system));
	}

	/**
	 * Uses the same config-based system name and always throws unless overridden.
	 */
	default List<WorkflowInfo> initiateWorkflow(ConnectionWrapper cn, String entity, String action, List<String> idList, String proxyUser, Map<String, Object> extendInfo) {
		DynamicObject cfg = cn.getConfig();

		String system = (cfg == null) ? ResManager.loadKDString("当前账套", "ConnectionFactory_0",
				"isc-iscb-platform-core", new Object[0]) : (cfg.get("name") + "(" + cfg.get("number") + ")");
		throw new UnsupportedOperationException(
				String.format(ResManager.loadKDString("“%s”不支持触发工作流。", "ConnectionFactory_8",
						"isc-iscb-platform-core", new Object[0]), system));
	}

	/**
	 * Shares message key ConnectionFactory_9 with getWorkflowState, so both failures read the
	 * same.
	 */
	default List<WorkflowInfo> queryWorkflowState(ConnectionWrapper cn, String entity, String operation,
			List<String> idList) {
		DynamicObject cfg = cn.getConfig();
		String system = (cfg == null) ? ResManager.loadKDString("当前账套", "ConnectionFactory_0",
				"isc-iscb-platform-core", new Object[0]) : (cfg.get("name") + "(" + cfg.get("number") + ")");
		throw new UnsupportedOperationException(String.format(ResManager.loadKDString("“%s”不支持查询单据的工作流状态。", "ConnectionFactory_9",
				"isc-iscb-platform-core", new Object[0]), system));
	}

	default List<WorkflowInfo> getWorkflowState(ConnectionWrapper cn, List<String> workflowInstanceIdList) {
		DynamicObject cfg = cn.getConfig();
		String system = (cfg == null) ? ResManager.loadKDString("当前账套", "ConnectionFactory_0",
				"isc-iscb-platform-core", new Object[0]) : (cfg.get("name") + "(" + cfg.get("number") + ")");
		throw new UnsupportedOperationException(String.format(ResManager.loadKDString("“%s”不支持查询单据的工作流状态。", "ConnectionFactory_9",
				"isc-iscb-platform-core", new Object[0]), system));
	}

	public default List<Map<String, Object>> getEventSrcInfo(ConnectionWrapper cn, String name) {
		throw new UnsupportedOperationException();
	}

	/**
	 * SQL parameters are positional. The SQL, row values and types are all built from fieldsToSave
	 * in the same order, so reordering one of them breaks the binding. This fails through
	 * getUpsertSql unless that method is overridden.
	 */
	public default void doBatchUpsert(ConnectionWrapper cacheOrDbHubCn, Table targetTable, List<Column> fieldsToSave,
			List<String> keyFields, List<Map<String, Object>> data) {
		// Java evaluates the arguments left to right, so getUpsertSql runs first. A connector
		// without an upsert SQL therefore fails before any row is converted.
		cacheOrDbHubCn.executeBatch(getUpsertSql(targetTable, fieldsToSave),
				prepareDataList(data, fieldsToSave), prepareTypes(fieldsToSave));
	}

	public default String getUpsertSql(Table targetTable, List<Column> fieldsToSave) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Produces one SQL type code per column, taken from getSqlType in list order. An empty column
	 * list yields an empty list.
	 */
	public default List<Integer> prepareTypes(List<Column> params) {
		List<Integer> types = new ArrayList<>(params.size());
		for (Column f : params)
			types.add(Integer.valueOf(f.getSqlType()));
		return types;
	}

	/**
	 * Builds one row per record with one value per column, each read by TableUtil.getValue. For
	 * example, two records and columns [id, name] give [[id1, name1], [id2, name2]]. An empty
	 * batch yields an empty list.
	 */
	public default List<List<Object>> prepareDataList(List<Map<String, Object>> batch, List<Column> params) {
		List<List<Object>> dataList = new ArrayList<>(batch.size());
		for (Map<String, Object> data : batch) {
			List<Object> row = new ArrayList<>(params.size());
			for (Column f : params) {
				Object value = TableUtil.getValue(data, f);
				row.add(value);
			}
			dataList.add(row);
		}
		return dataList;
	}
}
