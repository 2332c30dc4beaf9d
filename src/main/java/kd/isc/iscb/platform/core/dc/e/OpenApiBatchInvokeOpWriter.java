/*
 * Sends target rows to an OpenAPI operation in batches. write queues each row in a per-thread list
 * and flushes once the list reaches the batch size, and commit flushes whatever remains. A flush
 * marks every row FAILED, runs under the batch's single proxy user, calls the API and copies
 * per-row ids, errors and save actions back from the ApiSaveResult. The list is cleared after
 * every flush attempt, and rollback logs and discards any rows still queued.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.api.result.ApiSaveItemData;
import kd.bos.openapi.api.result.ApiSaveResult;
import kd.bos.openapi.api.result.ApiSaveRowErrorData;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.openapi.common.util.OpenApiSdkUtil;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.meta.DataCopyConsumer;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class OpenApiBatchInvokeOpWriter extends AbstractWriter {

	/**
	 * Static ThreadLocal, so all instances on one thread share the same pending list, and rows
	 * written on a thread are flushed only by that thread.
	 */
	private static final ThreadLocal<List<Map<String, Object>>> batch = new ThreadLocal<List<Map<String, Object>>>();
	private int batchSize;

	public OpenApiBatchInvokeOpWriter(DataCopyConsumer param) {
		super(param);
		int batchSize = param.getBatchSize();
		// A size of 0 or less becomes 50 and anything above 100 is capped, so 30 stays 30 and 500
		// becomes 100. The counter is given the effective size.
		this.batchSize = Math.min(100, batchSize <= 0 ? 50 : batchSize);
		param.getCounter().setBatchSize(this.batchSize);
	}

	@Override
	public void write(Map<String, Object> data) {
		List<Map<String, Object>> batch = getBatch();
		batch.add(data);
		if (batch.size() >= batchSize) {
			flush();
		}
	}

	private List<Map<String, Object>> getBatch() {
		List<Map<String, Object>> list = batch.get();
		if (list == null) {
			list = new ArrayList<Map<String, Object>>();
			batch.set(list);
		}
		return list;
	}

	private void flush() {
		List<Map<String, Object>> batch = getBatch();
		if (batch.isEmpty()) {
			return;
		}
		try {
			// Marking every row FAILED before the call means rows the response never mentions, or
			// that an exception interrupts, stay failed.
			presetFailed();
			callBatchAction(batch);
		} catch (Throwable e) {
			// Both places that throw BizBatchException have already put $error_message on rows, so
			// only other errors are handed to DataBatchWriter.setFailed before being rethrown.
			if (!(e instanceof BizBatchException)) {
				DataBatchWriter.setFailed(batch, e);
			}
			throw e;
		} finally {
			// Clearing in finally keeps a failed batch from being resent with the next one, and
			// leaves rollback nothing to log for it.
			batch.clear();
		}
	}

	private void callBatchAction(List<Map<String, Object>> batch) {
		ConnectionWrapper cn = param.getTargetConnection();
		DynamicObject meta = param.getTargetSchema();
		String fullName = meta.getString("full_name");
		String apiUrl = "/" + fullName.substring(fullName.indexOf("v2/"));
		String proxyUser = getProxyUser();
		invokeOpenAPIBatchService(batch, cn, proxyUser, fullName, apiUrl);

	}

	private void invokeOpenAPIBatchService(List<Map<String, Object>> batch, ConnectionWrapper cn, String proxyUser, String fullName,
			String apiUrl) {
		ConnectionWrapper.ensureFluidControl(cn);
		RequestContext current = RequestContext.get();
		RequestContext newRc = null;
		try {
			newRc = ContextUtil.restoreAndGetContext(current, proxyUser);
			Map<String, Object> params = new HashMap<>(1);
			params.put("data", batch);
			Map<String, String> header = null;
			// The openv2_invokeop scheme returns an OpenApiResult whose status is checked, while
			// the openv2_invokeop_onlydata scheme returns the data object directly.
			if (fullName.startsWith("openv2_invokeop://")) {
				OpenApiResult apiResult = OpenApiSdkUtil.invoke(apiUrl, params, header);
				Object apiResultData = apiResult.getData();
				// A failed status with no data stamps the same message on every row and rejects
				// the whole batch.
				if (!apiResult.isStatus() && apiResultData == null) {
					String message = apiResult.getMessage();
					for (Map<String, Object> data : batch) {
						data.put("$error_message", message);
					}
					throw new BizBatchException(message);
				}
				transResponse(batch, apiResultData);
			} else if(fullName.startsWith("openv2_invokeop_onlydata://")) {
				Object invokeResult = OpenApiSdkUtil.invokeOpenApi(apiUrl, params, header);
				transResponse(batch, invokeResult);
			} else {
				throw new UnsupportedOperationException(String.format(ResManager.loadKDString("不支持的操作服务：%s", "OpenApiBatchInvokeOpWriter_1", "isc-iscb-platform-core"),fullName));
			}
		} finally {
			// The previous context is restored only when the proxy-user context was created.
			if(newRc != null) {
				RequestContextCreator.restoreForMQ(current);
			}
		}
	}

	/**
	 * 解析批量调用的保存结果
	 *
	 * @param batch
	 * @param apiResultData
	 */
	private static void transResponse(List<Map<String, Object>> batch, Object apiResultData) {
		if(apiResultData instanceof ApiSaveResult) {
			ApiSaveResult resultData = (ApiSaveResult)apiResultData;
			setResponse(batch, resultData);
		} else {
			String msg = ResManager.loadKDString("当前结果集非ApiSaveResult类型，不支持解析，请确认是否为标准操作API。", "OpenApiBatchInvokeOpWriter_3", "isc-iscb-platform-core");
			throw new IscBizException(msg);
		}
	}

	private static void setResponse(List<Map<String, Object>> batch, ApiSaveResult resultData) {
		String errorMessage = null;
		List<ApiSaveItemData> apiSaveItemData = resultData.getResult();
		if (!apiSaveItemData.isEmpty()) {
			for (ApiSaveItemData itemData : apiSaveItemData) {
				int billIndex = itemData.getBillIndex();
				// billIndex is the row's position in the sent list, so each response item is
				// mapped back to its row by index.
				Map<String,Object> data = batch.get(billIndex);
				long id = D.l(itemData.getId());
				if (id != 0) {
					data.put("$id", id);
				}
				boolean billStatus = itemData.isBillStatus();
				List<ApiSaveRowErrorData> errors = itemData.getErrors();
				// A failed bill with no error rows falls to the else branch and takes its action
				// from the type.
				if (!billStatus && !errors.isEmpty()) {
					String errorMsg = errors.get(0).getRowMsg().toString();
					errorMessage = errorMsg;
					data.put("$error_message", errorMsg);
				} else {
					String type = itemData.getType();
					OpenApiResultUtil.setOpenApiResType(type, data);
				}
			}
			// The throw comes only after every item is processed, so successful rows keep their
			// ids and actions. The message carried is that of the last failed item.
			if(errorMessage != null) {
				throw new BizBatchException(errorMessage);
			}

		}
	}

	private String getProxyUser() {
		List<Map<String, Object>> batch = getBatch();
		String proxyUser = null;
		for (Map<String, Object> data : batch) {
			String user = param.getProxyUser(data);
			if (proxyUser == null) {
				proxyUser = user;
			} else {
				// Once a user is known, every later row must report the same user, or the batch is
				// rejected, because one call runs under one user context.
				if (!proxyUser.equals(user)) {
					throw new UnsupportedOperationException(String.format(ResManager.loadKDString("单据使用了多个代理用户（%1$s, %2$s），请禁用批量处理接口。", "BizBatchWriter_2", "isc-iscb-platform-core"), proxyUser, user));
				}
			}
		}
		return proxyUser;
	}

	private void presetFailed() {
		List<Map<String, Object>> batch = getBatch();
		for (Map<String, Object> data : batch) {
			data.put("$action", SaveDataType.FAILED);
		}
	}

	@Override
	public void commit() {
		flush();
	}

	@Override
	public boolean rollback(Throwable error) {
		List<Map<String, Object>> batch = getBatch();
		for (Map<String, Object> target : batch) {
			param.saveTargetErrorLog(error, target);
		}
		batch.clear();
		// Each queued row is logged against the error before the list is emptied.
		return false;
	}

}
