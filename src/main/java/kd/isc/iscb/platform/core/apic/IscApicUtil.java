/*
 * Brackets each integration API call. invokeBegin saves a running log row before the call when
 * logging is on. invokeEnd afterwards counts the call, closes that log and updates the per-API
 * statistics. checkCaller reloads the API and rejects callers not on its list. Fields are read
 * through get, so an entity lacking a property behaves as if the value were empty.
 */
package kd.isc.iscb.platform.core.apic;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.IDService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.IscRuntimeInfo;
import kd.isc.iscb.platform.core.apis.ApiInvokeStat;
import kd.isc.iscb.platform.core.dc.mq.MQUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * Call logs, statistics and caller checks of the integration APIs (trigger, scheme and value
 * conversion APIs).
 */
public class IscApicUtil {

	/**
	 * Writes the call log (isc_apic_log, state R) when the API records logs; null otherwise.
	 */
	public static DynamicObject invokeBegin(DynamicObject api, String entity, String caller, Map<String, Object> data) {
		if (!D.x(get(api, "record_log"))) {
			return null;
		}
		DynamicObject log = BusinessDataServiceHelper.newDynamicObject("isc_apic_log");
		log.set("id", IDService.get().genLongId());
		log.set("type", entity);
		log.set("api", api.getPkValue());
		log.set("start_time", new Timestamp(System.currentTimeMillis()));
		log.set("state", "R");
		String json = Json.toString(data);
		// params holds the digest derived with the API's in_digest setting, while params_tag keeps
		// the raw JSON cut to the configured length.
		log.set("params", MQUtil.parseMsgDigest(json, D.s(get(api, "in_digest")), data));
		log.set("params_tag", StringUtil.trim(json, IscApiSetting.getApiLogParamSize()));
		log.set("server", StringUtil.trim(NetUtil.getServerId(), 100));
		// Without an explicit caller, the current user name is recorded.
		log.set("caller", caller != null ? caller : RequestContext.get().getUserName());
		IscLogFactory.getLogService().saveLog(log);
		return log;
	}

	/**
	 * Closes the log (when there is one) with the result or error, and counts the call.
	 */
	public static void invokeEnd(DynamicObject log, Object result, DynamicObject api) {
		IscRuntimeInfo info = IscRuntimeInfo.get();
		// A Throwable result counts as a failure; every call, failed or not, adds to the total.
		if (result instanceof Throwable) {
			info.incApiFailedCount();
		}
		info.incApiTotalCount();
		if (log != null) {
			IscLogFactory.getLogService().updateLog(log, result, api);
		}
		// Statistics are updated even when no log was written.
		ApiInvokeStat.createOrUpdateInvokeStat(api, result instanceof Throwable);
	}

	/**
	 * An API that requires authorisation may be called only by the callers it lists (callers,
	 * comma separated).
	 */
	public static void checkCaller(DynamicObject api, String entity, String caller) {
		// The API is reloaded from the given entity, so the check reads the stored auth settings
		// rather than the passed object.
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(api.getPkValue(), entity);
		if (!D.x(get(obj, "auth_required"))) {
			return;
		}
		String callers = D.s(get(obj, "callers"));
		// Callers are split on commas, ignoring surrounding spaces, and matched exactly. For
		// example, the list 'a, b' admits b but not B. A null caller or an empty list is always
		// rejected.
		if (caller == null || callers == null || !Arrays.asList(callers.split("\\s*,\\s*")).contains(caller)) {
			throw new IscBizException(String.format(ResManager.loadKDString("调用方（%1$s）未获授权调用集成API（%2$s）。", "IscApicUtil_0",
					"isc-iscb-platform-core", new Object[0]), caller, obj.getString("number")));
		}
	}

	private static Object get(DynamicObject obj, String name) {
		return obj.containsProperty(name) ? obj.get(name) : null;
	}
}
