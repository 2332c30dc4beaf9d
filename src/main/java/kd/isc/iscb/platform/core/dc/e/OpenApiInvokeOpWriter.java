/*
 * Sends each target row to an OpenAPI operation as soon as it is written, under that row's proxy
 * user. It records the first result item's id and save action on the row. Any failure is wrapped
 * in an IscBizException naming the API URL, and the row keeps the FAILED action set at the start.
 * Nothing is queued, so commit and rollback do nothing.
 */
package kd.isc.iscb.platform.core.dc.e;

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

public class OpenApiInvokeOpWriter extends AbstractWriter {

	public OpenApiInvokeOpWriter(DataCopyConsumer param) {
		super(param);
	}

	@Override
	public void write(Map<String, Object> data) {
		// Set before the call so that any exception leaves the row marked as failed.
		data.put("$action", SaveDataType.FAILED);
		ConnectionWrapper cn = param.getTargetConnection();
		DynamicObject meta = param.getTargetSchema();
		String fullName = meta.getString("full_name");
		String apiUrl = "/" + fullName.substring(fullName.indexOf("v2/"));
		String proxyUser = param.getProxyUser(data);
		invokeOpenAPIService(data, cn,proxyUser, fullName,apiUrl);
	}

	private static void invokeOpenAPIService(Map<String, Object> data, ConnectionWrapper cn,String proxyUser, String fullName, String apiUrl) {
		ConnectionWrapper.ensureFluidControl(cn);
		RequestContext current = RequestContext.get();
		RequestContext newRc = null;
		try {
			newRc = ContextUtil.restoreAndGetContext(current, proxyUser);
			Map<String, Object> params = new HashMap<>(1);
			params.put("data", data);
			Map<String, String> header = null;
			// The whole row map is sent as data. A failed status without data throws at once, and
			// the catch below wraps it.
			if (fullName.startsWith("openv2_invokeop://")) {
				OpenApiResult apiResult = OpenApiSdkUtil.invoke(apiUrl, params, header);
				Object apiResultData = apiResult.getData();
				if (!apiResult.isStatus() && apiResultData == null) {
					throw new IscBizException(apiResult.getMessage());
				}
				transResponse(data, apiResultData);
			} else if(fullName.startsWith("openv2_invokeop_onlydata://")) {
				Object invokeResult = OpenApiSdkUtil.invokeOpenApi(apiUrl, params, header);
				transResponse(data, invokeResult);
			} else {
				throw new UnsupportedOperationException(String.format(ResManager.loadKDString("不支持的操作服务：%s", "OpenApiInvokeOpWriter_1", "isc-iscb-platform-core"),fullName));
			}
		} catch (Exception e) {
			String errorMsg = String.format(ResManager.loadKDString("调用OpenAPI：%1$s失败，原因：%2$s", "OpenApiInvokeOpWriter_2", "isc-iscb-platform-core"), apiUrl, e.getMessage());
			IscBizException bizException = new IscBizException(errorMsg, e);
			ConnectionWrapper.rewrite(bizException, cn);
			throw bizException;
		} finally {
			// The previous context is restored only if the proxy-user context was created.
			if(newRc != null) {
				RequestContextCreator.restoreForMQ(current);
			}
		}
	}

	/**
	 * 解析单条调用的保存结果
	 *
	 * @param data
	 * @param apiResultData
	 */
	private static void transResponse(Map<String, Object> data, Object apiResultData) {
		if(apiResultData instanceof ApiSaveResult) {
			ApiSaveResult resultData = (ApiSaveResult)apiResultData;
			setResponse(data, resultData);
		} else {
			String msg = ResManager.loadKDString("当前结果集非ApiSaveResult类型，不支持解析，请确认是否为标准操作API。", "OpenApiInvokeOpWriter_3", "isc-iscb-platform-core");
			throw new IscBizException(msg);
		}
	}

	private static void setResponse(Map<String, Object> data, ApiSaveResult resultData) {
		// An empty result list therefore leaves the row FAILED.
		data.put("$action", SaveDataType.FAILED);
		List<ApiSaveItemData> apiSaveItemData = resultData.getResult();
		if (!apiSaveItemData.isEmpty()) {
			// 只处理第一条结果
			ApiSaveItemData itemData = apiSaveItemData.get(0);
			long id = D.l(itemData.getId());
			if (id != 0) {
				data.put("$id", id);
			}
			boolean billStatus = itemData.isBillStatus();
			List<ApiSaveRowErrorData> errors = itemData.getErrors();
			// The first error row's message is thrown. A failed bill without error rows takes its
			// action from the type instead.
			if (!billStatus && !errors.isEmpty()) {
				String errorMsg = errors.get(0).getRowMsg().toString();
				throw new IscBizException(errorMsg);
			} else {
				String type = itemData.getType();
				OpenApiResultUtil.setOpenApiResType(type, data);
			}
		}
	}

	@Override
	public void commit() {
		// DO NOTHING
	}

	@Override
	public boolean rollback(Throwable error) {
		// DO NOTHING
		return false;
	}

}
