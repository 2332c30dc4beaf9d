/*
 * Entry points for running a registered WebAPI. The overloads take a number or a WebApi, a map or
 * list-of-maps body, optional URL and query maps, and a data source number or connection. Each one
 * ends in execute for a map body, execute for a list body, executeWithConnection or
 * executeBatchWithConnection, and these four share one flow. They read the API config, create a
 * log record if record_log is set, check the API is enabled, invoke it, and on success or failure
 * update counters, the log and invocation stats before returning or rethrowing. The ApiResult
 * overload adds a permission check and unpacks body, head and queryParam from one map.
 */
package kd.isc.iscb.platform.core.api.webapi;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.id.IDService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.IscRuntimeInfo;
import kd.isc.iscb.platform.core.api.UserPermissionUtil;
import kd.isc.iscb.platform.core.apic.IscApiSetting;
import kd.isc.iscb.platform.core.apic.IscLogFactory;
import kd.isc.iscb.platform.core.apis.ApiInvokeStat;
import kd.isc.iscb.platform.core.app.AppParameterServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.mq.MQUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * Web接口分发器
 *
 */
public class WebApiDispatcher {

	/**
	 * Used both as the log record's type and as the entity passed to the permission check.
	 */
	private static final String ISC_APIC_WEBAPI = "isc_apic_webapi"; // WebAPI注册表

	public static Object execute(String number, Map<String, Object> body) {
		// Callers without URL or query parameters get fresh empty maps and a null real data
		// source.
		return execute(number, body, new HashMap<>(), new HashMap<>(),null);
	}
	
	public static Object execute(String number, Map<String, Object> body,String realDataSourceNumber) {
		return execute(number, body, new HashMap<>(), new HashMap<>(),realDataSourceNumber);
	}

	public static Object execute(String number, List<Map<String, Object>> body,String realDataSourceNumber) {
		return execute(number, body, new HashMap<>(), new HashMap<>(),realDataSourceNumber);
	}

	/**
	 * 标准API调用，调用前校验用户的WebAPI权限。
	 * @param number
	 * @param orgNumber
	 * @param param
	 * @return
	 */
	public static ApiResult execute(String number, String orgNumber, Map<String, Object> param) {
		// The permission check runs before the API is looked up, and a failed check is returned as
		// a result rather than thrown.
		ApiResult permRsp = UserPermissionUtil.checkAPIPermByParam(ISC_APIC_WEBAPI, "4TAR7QONT/3J");

		if (!permRsp.getSuccess()) {
			return permRsp;
		}

		// With only_body set, the whole param map is sent as the body, and head and queryParam are
		// not split out.
		if (WebApi.getByNumber(number).getCfg().getBoolean("only_body")) {
			Object rsp = execute(number, param);
			return ApiResult.success(rsp);
		}

		WebApi api = WebApi.getByNumber(number);
		//检查请求体类型是否正确
				Object o= param.get("body");
				// A null body passes this check.
				checkBodyType(api,o);
		
		Map<String, Object> head = (Map<String, Object>) param.get("head");
		Map<String, Object> queryParam = (Map<String, Object>) param.get("queryParam");

    	//按请求体根类型分别调用
		if(api.reqBodyRootTypeIsArrays()) {
			List<Map<String, Object>> body = (List<Map<String, Object>>) o;
			Object rsp = execute(api, body, head, queryParam,null);
			return ApiResult.success(rsp);
		} else {
			Map<String, Object> body = (Map<String, Object>) o;
			Object rsp = execute(api, body, head, queryParam,null);
			return ApiResult.success(rsp);
		}

	}
	
	public static Object execute(String number, Map<String, Object> body, Map<String, Object> urlParams, Map<String, Object> queryParams) {
		WebApi api = WebApi.getByNumber(number);
		return execute(api, body, urlParams, queryParams,null);
	}

	public static Object execute(String number, Map<String, Object> body, Map<String, Object> urlParams, Map<String, Object> queryParams,String realDataSourceNumber) {
		WebApi api = WebApi.getByNumber(number);
		return execute(api, body, urlParams, queryParams,realDataSourceNumber);
	}

	public static Object execute(String number, List<Map<String, Object>> body, Map<String, Object> urlParams, Map<String, Object> queryParams,String realDataSourceNumber) {
		WebApi api = WebApi.getByNumber(number);
		return execute(api, body, urlParams, queryParams,realDataSourceNumber);
	}
	
	public static Object execute(WebApi api, Map<String, Object> body) {
		return execute(api, body, new HashMap<>(), new HashMap<>());
	}

	public static Object execute(WebApi api, List<Map<String, Object>> body) {
		return execute(api, body, new HashMap<>(), new HashMap<>());
	}

	public static Object execute(WebApi api, Map<String, Object> body, Map<String, Object> urlParams, Map<String, Object> queryParams,String realDataSourceNumber) {
		DynamicObject apiObj = api.getCfg();
		// The log record is created before the enable check, so a call to a disabled API is still
		// logged and counted as a failure.
		DynamicObject log = loggerBegin(apiObj, body,realDataSourceNumber);

		try {
			checkApiEnable(apiObj);
			checkBodyType(api,body);
			Object rsp = api.invoke(body, urlParams, queryParams,realDataSourceNumber);
			invokeEnd(log, rsp, apiObj);
			return rsp;
			
		} catch (Throwable ex) {
			invokeEnd(log, ex, apiObj);
			throw ex;
		} 
	}
	
	
    private static void checkBodyType(WebApi api,Object body) {
		// A null body skips the check and reaches the API as null.
		if(body==null) {
			 return;
		}
    	DynamicObject apiObj = api.getCfg();
		// An array-rooted API rejects a Map body, and a map-rooted API rejects a List body; the
		// message names the API's name and number.
		if(api.reqBodyRootTypeIsArrays()) {
			if(!(body instanceof List)) {
	    		throw new IscBizException(String.format(ResManager.loadKDString("WebAPI：%1$s（%2$s）请求体根类型要求是多值,当前传入不是多值。", "WebApiDispatcher_2", "isc-iscb-platform-core", new Object[0]),
	    				apiObj.get("name"), apiObj.get("number")));
			}
		}else {
			if(!(body instanceof Map)) {
				throw new IscBizException(String.format(ResManager.loadKDString("WebAPI：%1$s（%2$s）请求体根类型要求是Map,当前传入不是Map。", "WebApiDispatcher_3", "isc-iscb-platform-core", new Object[0]),
	    				apiObj.get("name"), apiObj.get("number")));
			}	
		}
		
	}

	/**
	 * Same flow as the map-body overload, for list bodies.
	 */
	public static Object execute(WebApi api, List<Map<String, Object>> body, Map<String, Object> urlParams, Map<String, Object> queryParams,String realDataSourceNumber) {
		DynamicObject apiObj = api.getCfg();
		DynamicObject log = loggerBegin(apiObj, body,realDataSourceNumber);

		try {
			checkApiEnable(apiObj);
			checkBodyType(api,body);
			Object rsp = api.invoke(body, urlParams, queryParams,realDataSourceNumber);
			invokeEnd(log, rsp, apiObj);
			return rsp;

		} catch (Throwable ex) {
			invokeEnd(log, ex, apiObj);
			throw ex;
		}
	}
	
	public static Object executeWithConnection(WebApi api, Map<String, Object> body, Map<String, Object> urlParams, Map<String, Object> queryParams,
			ConnectionWrapper connWrapper) {
		DynamicObject apiObj = api.getCfg();
		DynamicObject connObj = connWrapper.getConfig();
		// The connection's number is logged as the real data source. Unlike execute, this path
		// makes no body type check.
		DynamicObject log = loggerBegin(apiObj, body,connObj.getString("number"));

		try {
			checkApiEnable(apiObj);

			Object rsp = api.invokeWithConnection(body, urlParams, queryParams,connWrapper);
			invokeEnd(log, rsp, apiObj);
			return rsp;
			
		} catch (Throwable ex) {
			invokeEnd(log, ex, apiObj);
			throw ex;
		} 
	}
	
	public static Object executeBatchWithConnection(WebApi api, List<Map<String, Object>> body, Map<String, Object> urlParams, Map<String, Object> queryParams,
			ConnectionWrapper connWrapper) {
		DynamicObject apiObj = api.getCfg();
		DynamicObject connObj = connWrapper.getConfig();
		// Same flow as executeWithConnection, for a list body.
		DynamicObject log = loggerBegin(apiObj, body,connObj.getString("number"));

		try {
			checkApiEnable(apiObj);

			Object rsp = api.invokeWithConnection(body, urlParams, queryParams,connWrapper);
			invokeEnd(log, rsp, apiObj);
			return rsp;
			
		} catch (Throwable ex) {
			invokeEnd(log, ex, apiObj);
			throw ex;
		} 
	}
	
	public static Object execute(WebApi api, Map<String, Object> body, Map<String, Object> urlParams, Map<String, Object> queryParams) {
		return execute(api, body, urlParams, queryParams,null);
	}

	public static Object execute(WebApi api, List<Map<String, Object>> body, Map<String, Object> urlParams, Map<String, Object> queryParams) {
		return execute(api, body, urlParams, queryParams,null);
	}

	private static void checkApiEnable(DynamicObject apiObj) {
		// A disabled API is refused only while AppParameterServiceHelper reports enable control as
		// on; otherwise it still runs.
		if (!D.x(apiObj.get("enable"))&&AppParameterServiceHelper.isEnableControl()) {
			throw new IscBizException(String.format(ResManager.loadKDString("请先启用WebAPI：%1$s（%2$s）", "WebApiDispatcher_1", "isc-iscb-platform-core", new Object[0]),
					apiObj.get("name"), apiObj.get("number")));
		}
	}

	private static boolean needRecordLog(DynamicObject apiObj) {
		return D.x(apiObj.get("record_log"));
	}

	private static DynamicObject loggerBegin(DynamicObject apiObj, Object body,String realDataSourceNumber) {
		// Returns null when logging is off, and invokeEnd then skips the log update.
		if (!needRecordLog(apiObj)) {
			return null;
		}

		// The record is saved with state R and a start time before the call runs, and invokeEnd
		// later updates it with the result or error.
		DynamicObject log = BusinessDataServiceHelper.newDynamicObject("isc_apic_log");
		log.set("id", IDService.get().genLongId());
		log.set("type", ISC_APIC_WEBAPI);
		log.set("api", apiObj.getPkValue());
		log.set("start_time", new Timestamp(System.currentTimeMillis()));
		log.set("state", "R");

		String json = Json.toString(body);

		// 调用参数
		log.set("params", MQUtil.parseMsgDigest(json, D.s(apiObj.get("in_digest")), body));
		log.set("params_tag", StringUtil.trim(json, IscApiSetting.getApiLogParamSize()));

		// 记录日志
		log.set("server", StringUtil.trim(NetUtil.getServerId(), 100));
		log.set("caller", RequestContext.get().getUserName());

		
		//调用的真实数据源	
		log.set("real_data_source",realDataSourceNumber);
		
		// 保存记录
		IscLogFactory.getLogService().saveLog(log);
		return log;
	}

	private static void invokeEnd(DynamicObject log, Object rsp, DynamicObject apiObj) {
		// rsp is either the API's result or the caught throwable, and each step tells them apart
		// with instanceof Throwable. Counters are updated first, then the log if there is one,
		// then invocation stats.
		refreshCounter(rsp);
		if (log != null) {
			IscLogFactory.getLogService().updateLog(log, rsp,apiObj);
		}
		refreshInvokeStat(apiObj, rsp);
	}

	private static void refreshInvokeStat(DynamicObject apiObj, Object rsp) {
		boolean isErr = rsp instanceof Throwable;
		ApiInvokeStat.createOrUpdateInvokeStat(apiObj, isErr);
	}

	private static void refreshCounter(Object rsp) {
		IscRuntimeInfo info = IscRuntimeInfo.get();
		// Every call raises the total count, and a Throwable result also raises the failed count.
		if (rsp instanceof Throwable) {
			info.incApiFailedCount();
		}
		info.incApiTotalCount();
	}

}
