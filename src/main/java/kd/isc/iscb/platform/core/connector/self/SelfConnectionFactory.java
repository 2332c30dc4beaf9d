/*
 * Implements the connection factory for the platform itself by delegating each operation to a
 * local helper: metadata to MetaList, service info to ServiceInfo, queries to RetrieveData, saves
 * and actions to DoBizAction, workflows to ExecuteWfUtil, and attachments to the file service and
 * AttachmentUtil. Attachment copying takes three steps. retrieveAttachList lists the source files
 * with srcUrl, getAttachmentReader streams a file from srcUrl, and getAttachmentWriter buffers the
 * bytes and, on close, uploads them and stores the new address in url for later binding. Event
 * subscriptions are recorded in the platform's own database through EventBindingUtil.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.fileservice.FileServiceFactory;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.WorkflowInfo;
import kd.isc.iscb.platform.core.connector.ischub.EventSrcUtil;
import kd.isc.iscb.platform.core.dc.f.DataFileUtils;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.AbstractInputStream;
import kd.isc.iscb.util.io.AbstractOutputStream;
import kd.isc.iscb.util.io.ObjectReader;

/**
 * 连接类型self（本平台自身）的连接工厂：实体数据的查询和保存、元数据、微服务信息和工作流都在当前账套中完成。
 */
public class SelfConnectionFactory implements ConnectionFactory {

	@Override
	public ConnectionWrapper create(DynamicObject config) {
		// The configuration is kept on the connection and the factory holds no state, so one
		// instance can serve all connections.
		return new SelfConnection(this, config);
	}

	/**
	 * 能读取当前账套的实体目录即为连通。
	 */
	@Override
	public void test(ConnectionWrapper cn) {
		// Any exception thrown while loading the entity list is the test failure.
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
		// The single-record form passes no target action parameters.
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
		// This delegates to the overload below with null target action parameters.
		return doBatchBizAction(cn, entity, records, idField, access, targetAction, null, proxyUser);
	}

	@Override
	public List<Response> doBatchBizAction(ConnectionWrapper cn, String entity, List<Map<String, Object>> records,
			String idField, Map<String, List<String>> access, String targetAction, Map<String, Object> targetActionParams,
			String proxyUser) {
		// The single target action is wrapped in a one-element list, so batch and single saves
		// share DoBizAction's action handling.
		return DoBizAction.batchExecute(entity, records, idField, access, Collections.singletonList(targetAction),
				targetActionParams, proxyUser);
	}

	@Override
	public boolean supportsBizBatchAction(ConnectionWrapper cn) {
		// Because this is always true, callers may send whole batches to doBatchBizAction.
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
		// The state is looked up by bill ids alone.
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
			String service, String[] matchers, Map<String, Object> targetServiceParams) {
		// A connection to the ISCB database is opened for the binding and closed in finally,
		// whether or not the binding succeeds.
		Connection c = TX.getConnection("ISCB", false);
		try {
			EventBindingUtil.attachEvents(c, app, type, sourceId, service, matchers, targetServiceParams);
		} finally {
			DbUtil.close(c, true);
		}
	}

	@Override
	public void detachEvents(ConnectionWrapper cn, String app, EventBindingUtil.TriggerType type, long sourceId,
			String service) {
		Connection c = TX.getConnection("ISCB", false);
		try {
			// The connection is closed in finally, as in attachEvents.
			EventBindingUtil.detachEvents(c, app, type, sourceId, service);
		} finally {
			DbUtil.close(c, true);
		}
	}

	@Override
	public boolean supportsAttachment(ConnectionWrapper cn) {
		return true;
	}

	/**
	 * 文件服务器不保存文件的摘要，无从比较：附件总是重新复制。
	 */
	@Override
	public boolean isAttachmentChanged(ConnectionWrapper cn, Map<String, Object> fileInfo, String md5Code) {
		return true;
	}

	/**
	 * 读取源附件（srcUrl）在文件服务器上的文件内容。
	 */
	@Override
	public AbstractInputStream getAttachmentReader(ConnectionWrapper cn, Map<String, Object> fileInfo) {
		// The stream is opened at once from srcUrl rather than url, so it still reads the source
		// file after url has been replaced by a copy's address.
		InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(D.s(fileInfo.get("srcUrl")));
		return new AbstractInputStream() {
			@Override
			public int read() throws IOException {
				// Reads and close go straight to the file service stream; the caller must close
				// the reader to release it.
				return in.read();
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				return in.read(b, off, len);
			}

			@Override
			public void close() throws IOException {
				in.close();
			}
		};
	}

	/**
	 * 把附件内容存为文件服务器上的新文件，关闭时把新文件地址记入附件信息（url），目标单据按它绑定附件。
	 */
	@Override
	public AbstractOutputStream getAttachmentWriter(ConnectionWrapper cn, Map<String, Object> fileInfo) {
		// The whole file is buffered in memory until close, so its size is bounded by available
		// heap.
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		return new AbstractOutputStream() {
			@Override
			public void write(int b) {
				content.write(b);
			}

			@Override
			public void write(byte[] b, int off, int len) {
				content.write(b, off, len);
			}

			@Override
			public void close() {
				// The upload happens only on close, under the name from fileInfo; until then
				// fileInfo keeps the source url.
				fileInfo.put("url", DataFileUtils.uploadFileToServer(new ByteArrayInputStream(content.toByteArray()),
						D.s(fileInfo.get("name"))));
			}
		};
	}

	/**
	 * 单据（param的entity和id）的附件列表。
	 */
	@Override
	public List<Map<String, Object>> retrieveAttachList(ConnectionWrapper cn, Map<String, Object> param) {
		// param must carry the entity name under entity and the bill id under id.
		return AttachmentUtil.getAttachmentList(D.s(param.get("entity")), param.get("id"));
	}

	@Override
	public List<Map<String, Object>> getEventSrcInfo(ConnectionWrapper cn, String name) {
		// Event source metadata is looked up by name through EventSrcUtil.
		return EventSrcUtil.getMataInfo(name);
	}
}
