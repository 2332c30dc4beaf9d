/*
 * Runs one integration API call from end to end. handle checks permission, finds the API by
 * number, requires it to be enabled and opens a call log. It then runs the per-kind invoker inside
 * a trace task, and invokeEnd closes the log with either the result or the exception. invokeApi
 * routes by classify to a private runner for scripts, integration objects, service flows, external
 * POSTs or micro-service calls. Any other classify throws UnsupportedOperationException, which the
 * catch turns into a failed result.
 */
package kd.isc.iscb.platform.core.api;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.IscScript;
import kd.isc.iscb.platform.core.apic.IscApicUtil;
import kd.isc.iscb.platform.core.connector.self.MicroServiceInvoker;
import kd.isc.iscb.platform.core.sf.ServiceFlowEngine;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.ResourceCategory;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.platform.core.trace.TraceUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Variable;
import kd.isc.iscb.util.script.feature.tool.http.HttpPost;
import kd.isc.iscb.util.trace.TraceTask;

/**
 * 脚本、集成对象、服务流程、外部API和微服务API的调用。与其他集成API一样：先检查权限，API须存在且已启用，
 * 记录调用日志和跟踪，检查调用方授权，失败时返回错误结果。
 */
public class IscApiDispatcher {

	public static ApiResult handle(final ApiClassify classify, final String number, final String caller, Map<String, Object> data) {
		final String entity = classify.getEntity();
		// Permission is checked against the API's entity with a fixed permission item, before any
		// record is loaded.
		ApiResult permResult = UserPermissionUtil.checkAPIPermByParam(entity, "4TAR7QONT/3J");
		if (!permResult.getSuccess()) {
			return permResult;
		}
		// Loads only the id first to learn whether the number exists; the next line loads the full
		// record by that id.
		DynamicObject apiId = BusinessDataServiceHelper.loadSingle(entity, "id", new QFilter[] { new QFilter("number", "=", number) });
		if (apiId == null) {
			return ApiResult.fail(String.format(ResManager.loadKDString("%s 集成API不存在。", "IscApiDispatcher_0",
					"isc-iscb-platform-core", new Object[0]), number));
		}
		final DynamicObject api = BusinessDataServiceHelper.loadSingle(apiId.get("id"), entity);
		// Only the value "1" counts as enabled; anything else, including null, refuses the call.
		if (!"1".equals(api.get("enable"))) {
			return ApiResult.fail(String.format(ResManager.loadKDString("%s 集成API已禁用，禁止访问。", "IscApiDispatcher_1",
					"isc-iscb-platform-core", new Object[0]), number));
		}
		// A null body becomes an empty map, so the runners can read from it without null checks.
		final Map<String, Object> input = data == null ? new HashMap<String, Object>() : data;
		DynamicObject log = null;
		try {
			// When invokeBegin returns null, the trace below is keyed by entity/number and the API
			// id instead of by the log.
			log = IscApicUtil.invokeBegin(api, entity, caller, input);
			TraceTask task = new TraceTask() {
				@Override
				public Object invoke() {
					// The trace and caller checks run inside the task, so their failures are
					// traced and reach the catch below like any invocation error.
					TraceUtil.checkDisableTrace(api);
					IscApicUtil.checkCaller(api, entity, caller);
					return invokeApi(classify, api, input);
				}
			};
			Object result = log == null ? TraceStack.run(TraceType.EXE_APIF, entity + "/" + number, api.getLong("id"), task)
					: TraceStack.run(TraceType.EXE_APIL, log, task);
			IscApicUtil.invokeEnd(log, result, api);
			return ApiResult.success(result);
		} catch (Exception e) {
			// log is still null here if invokeBegin itself threw. The exception becomes a failure
			// result rather than propagating.
			IscApicUtil.invokeEnd(log, e, api);
			return IscApiResult.ex(e);
		}
	}

	private static Object invokeApi(ApiClassify classify, DynamicObject api, Map<String, Object> data) {
		switch (classify) {
		case SCRIPT:
			return runScript(api, data);
		case META:
			return IntegrateObjectApiDispatcher.query(BusinessDataServiceHelper.loadSingle(api.get("metadata_id"), "isc_metadata_schema"), data);
		case SF:
			return startFlow(api, data);
		case EXTERNAL:
			return postExternal(api, data);
		case MSERVICE:
			return callService(api, data);
		default:
			throw new UnsupportedOperationException(classify.getEntity());
		}
	}

	/**
	 * 脚本API：脚本中按别名引用它引入的资源，请求数据的各项为脚本的变量；返回脚本结果。
	 */
	private static Object runScript(DynamicObject api, Map<String, Object> data) {
		// Each resource is bound under its alias. It is built from its category, upper-cased to
		// match the enum, and its reference id.
		Map<String, Object> ctx = new HashMap<String, Object>();
		for (DynamicObject res : api.getDynamicObjectCollection("resources")) {
			String alias = res.getString("res_alias");
			ctx.put(alias, ResourceCategory.valueOf(res.getString("res_category").toUpperCase()).create(D.l(res.get("res_ref")),
					alias, alias));
		}
		// The script evaluates over a copy of the request data, so its variable map is a separate
		// object from input.
		return IscScript.compile(D.s(api.get("script_tag")), ctx).eval(new HashMap<String, Object>(data));
	}

	/**
	 * 服务流程API：请求数据中与流程输入变量同名的项为流程的输入。异步时返回新实例，同步时运行完返回流程的输出变量。
	 */
	private static Object startFlow(DynamicObject api, Map<String, Object> data) {
		// A releasedId of 0 means no released version was found, and the flow is then started with
		// no arguments.
		long releasedId = ServiceFlowParser.findReleasedFlowId(D.l(api.get("service_flow_id")));
		Object[] args = new Object[0];
		if (releasedId != 0) {
			List<Variable> vars = ServiceFlowParser.getFlow(releasedId).getInputVariables();
			args = new Object[vars.size()];
			// Arguments are positional, in the order of the input variables. A variable absent
			// from the request gets null, and extra request entries are ignored.
			for (int i = 0; i < args.length; i++) {
				args[i] = data.get(vars.get(i).getName());
			}
		}
		// D.x of asyn picks the mode: true creates and starts a new instance, otherwise the flow
		// is executed in place.
		return D.x(api.get("asyn")) ? ServiceFlowEngine.createAndStart(releasedId, args) : ServiceFlowEngine.execute(releasedId, args);
	}

	/**
	 * 外部API：请求数据以 JSON 发送（POST）到其 url，返回响应内容。
	 */
	@SuppressWarnings("unchecked")
	private static Object postExternal(DynamicObject api, Map<String, Object> data) {
		String url = api.getString("url");
		Map<String, Object> head = new HashMap<String, Object>(1);
		head.put("Content-Type", "application/json;charset=UTF-8");
		// HttpPost receives url, body and headers positionally and returns a map read here for
		// status and result.
		Map<String, Object> rsp = (Map<String, Object>) new HttpPost().call(null, new Object[] { url, data, head });
		int status = D.i(rsp.get("status"));
		// Any status of 400 or more throws with the url, the status and the response body. Lower
		// statuses, for example 302, return the result as is.
		if (status >= 400) {
			throw new IscBizException(String.format(ResManager.loadKDString("外部API（%1$s）返回错误 %2$s：%3$s", "IscApiDispatcher_2",
					"isc-iscb-platform-core", new Object[0]), url, status, rsp.get("result")));
		}
		return rsp.get("result");
	}

	/**
	 * 微服务API：服务写作 [xapi://]cloudId.appId.serviceName.methodName，请求数据为它的参数。
	 */
	private static Object callService(DynamicObject api, Map<String, Object> data) {
		String service = D.s(api.get("service"));
		String s = service == null ? "" : service.startsWith("xapi://") ? service.substring(7) : service;
		int app = s.indexOf('.');
		int name = s.indexOf('.', app + 1);
		int method = s.lastIndexOf('.');
		// For example, "c.a.s.m" gives app=1, name=3 and method=5, so the parts are c, a, s and m.
		// Extra dots stay in serviceName: "c.a.x.y.m" yields serviceName "x.y". Too few dots, such
		// as "c.a.m" where method equals name, or a leading dot, throw.
		if (app <= 0 || name < 0 || method <= name) {
			throw new IscBizException(String.format(ResManager.loadKDString("微服务API的服务（%s）不正确，应为 cloudId.appId.serviceName.methodName。",
					"IscApiDispatcher_3", "isc-iscb-platform-core", new Object[0]), service));
		}
		return new MicroServiceInvoker().call(null, new Object[] { s.substring(0, app), s.substring(app + 1, name),
				s.substring(name + 1, method), s.substring(method + 1), data });
	}
}
