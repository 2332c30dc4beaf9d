/*
 * Exposes value-conversion API records of entity isc_apic_by_vc as web API calls, with no service
 * self-registration. doCustomService requires a query string and reads vc_api_num and caller from
 * it. handle checks permission and finds the record through ValueConversionRuleApiObj.getByFilter.
 * It then opens an invocation log and traces invokeApi. invokeApi checks the caller, then maps the
 * body's "value" entry through the linked value-conversion rule using
 * DataCopyOpenApi.innerFindMappingValue.
 */
package kd.isc.iscb.platform.core.api;

import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.api.WebApiContext;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.platform.core.apic.IscApicUtil;
import kd.isc.iscb.platform.core.cache.data.ValueConversionRuleApiObj;
import kd.isc.iscb.platform.core.dc.DataCopyOpenApi;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.platform.core.trace.TraceUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.trace.TraceTask;

public class IntegrateVcApiDispatcher implements IBillWebApiPlugin {
    private static final String ENTITY_ISC_APIC_BY_VC = "isc_apic_by_vc";
    private static final String VC_API_NAME = "vc_api_num";
    private static final String CALLER = "caller";

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        return null;
    }

    /**
     * 请求入口
     */
    @Override
    public ApiResult doCustomService(WebApiContext ctx) {
        Map<String, Object> objectMap = ctx.getQueryString();
        if (objectMap == null) {
            return ApiResult.fail(ResManager.loadKDString("URL参数不正确，需要包含API编码。","IntegrateVcApiDispatcher_0",
                    "isc-iscb-platform-core",new Object[0]));
        }

        String apiNumber = D.s(objectMap.get(VC_API_NAME));
        String caller = D.s(objectMap.get(CALLER));

        return handle(apiNumber, caller, ctx.getData());
    }

    public static ApiResult handle(final String apiNumber, final String caller, final Map<String, Object> data) {
        ApiResult permResult =UserPermissionUtil.checkAPIPermByParam("isc_apic_by_vc","4TAR7QONT/3J");
        if (!permResult.getSuccess()){
            return permResult;
        }

        // Here a missing number, a missing record and a disabled record each return a failure
        // result instead of throwing.
        if (apiNumber == null)  return ApiResult.fail(String.format(ResManager.loadKDString("%s不能为空。","IntegrateVcApiDispatcher_4",
                "isc-iscb-platform-core",new Object[0]), VC_API_NAME));
        final DynamicObject vcApi = ValueConversionRuleApiObj.getByFilter(new QFilter("number", "=", apiNumber));

        if (vcApi == null) return ApiResult.fail(String.format(ResManager.loadKDString("%s 值转换API不存在。","IntegrateVcApiDispatcher_5",
                "isc-iscb-platform-core",new Object[0]), apiNumber));
        // The enable field must equal the string "1"; any other value, including null, is refused.
        if (!"1".equals(vcApi.get("enable"))) return ApiResult.fail(String.format(ResManager.loadKDString("%s 值转换API已禁用，禁止访问。","IntegrateVcApiDispatcher_6",
                "isc-iscb-platform-core",new Object[0]), apiNumber));
        // invokeBegin runs before the try. A null log selects an EXE_APIF trace keyed by
        // entity/number and id; otherwise the trace is tied to the log.
        DynamicObject log = IscApicUtil.invokeBegin(vcApi, ENTITY_ISC_APIC_BY_VC, caller, data);
        try {
            Object result;
            if (log == null) {
                result = TraceStack.run(TraceType.EXE_APIF, ENTITY_ISC_APIC_BY_VC + "/" + apiNumber, vcApi.getLong("id"), new TraceTask() {
                    @Override
                    public Object invoke() {
                        return invokeApi(caller, data, vcApi);
                    }
                });
            } else {
                result = TraceStack.run(TraceType.EXE_APIL, log, new TraceTask() {
                    @Override
                    public Object invoke() {
                        return invokeApi(caller, data, vcApi);
                    }
                });
            }
            // The ApiResult wraps the raw mapped value, and invokeEnd records that same value.
            ApiResult apiResult = ApiResult.success(result);
            IscApicUtil.invokeEnd(log, result, vcApi);
            return apiResult;
        } catch (Exception e) {
            IscApicUtil.invokeEnd(log, e, vcApi);
            return IscApiResult.ex(e);
        }
    }

    /**
     * Unlike the other dispatchers, no input-parameter check runs here, only the trace and caller
     * checks.
     */
    private static Object invokeApi(String caller, Map<String, Object> data, DynamicObject vcApi) {
        TraceUtil.checkDisableTrace(vcApi);
        IscApicUtil.checkCaller(vcApi, ENTITY_ISC_APIC_BY_VC, caller);
        String vcNum = vcApi.getString("value_conver_rule.number");

        // The body's "value" entry is converted to a string with D.s and looked up under the rule
        // number taken from value_conver_rule.
        return DataCopyOpenApi.innerFindMappingValue(vcNum, D.s(data.get("value")));
    }

    public String getVersion() {
        return "1.1";
    }
}
