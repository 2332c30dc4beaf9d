/*
 * Exposes start-plan records of entity isc_apic_by_dc_trigger as web API calls. Loading the class
 * registers an open_apiservice entry that routes the dispatcher URL to this plugin.
 * doCustomService reads caller and apiNumber from the query string and passes them, with the body,
 * to handle. handle checks permission, loads the enabled record, opens an invocation log and runs
 * invokeApi inside a TraceStack trace. It then closes the log with either the result or the
 * exception. invokeApi validates the caller and input, then picks a DataCopyOpenApi call from
 * execution_type and syn.
 */
package kd.isc.iscb.platform.core.api;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.api.WebApiContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.Assert;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.apic.IscApicUtil;
import kd.isc.iscb.platform.core.connector.self.ExecutionData;
import kd.isc.iscb.platform.core.dc.DataCopyOpenApi;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.platform.core.trace.TraceUtil;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.trace.TraceTask;

public class DcTriggerApiDispatcher implements IBillWebApiPlugin {
    private static final Log LOG = LogFactory.getLog(DcTriggerApiDispatcher.class);
    private static final String API_NUMBER = "apiNumber";
    private static final String EXECUTION_TYPE = "execution_type";
    private static final String CALLER = "caller";
    public static final String DC_TRIGGER_API_DISPATCHER = "/app/iscb/DcTriggerApiDispatcher";
    static {
        try {
            registerApiService();
        } catch (Exception e) {
            LOG.warn("init integrate object api dispatcher failed.");
        }
    }
    @Override
    public ApiResult doCustomService(WebApiContext ctx) {
        Map<String, Object> data = ctx.getData();
        Map<String, Object> query = ctx.getQueryString();
        // A null body or query string is replaced by an empty map, so the lookups below yield null
        // values instead of throwing.
        if(data == null) {
            data = new HashMap<>(1);
        }
        if(query == null) {
            query = new HashMap<>(1);
        }
        String caller = D.s(query.get(CALLER));
        String apiNumber = D.s(query.get(API_NUMBER));
        return handle(apiNumber, caller, data);
    }

    public static ApiResult handle(final String apiNumber, final String caller, final Map<String, Object> data) {
        // Permission is checked before the API number is validated or looked up, so an
        // unauthorized caller only ever gets the permission result.
        ApiResult permResult = UserPermissionUtil.checkAPIPermByParam("isc_apic_by_dc_trigger", "4TAR7QONT/3J");
        if (!permResult.getSuccess()){
            return permResult;
        }

        Assert.notNull(apiNumber, String.format(ResManager.loadKDString("%s不能为空。", "DcTriggerApiDispatcher_5", "isc-iscb-platform-core", new Object[0]), API_NUMBER));
        // This first load fetches just id and auth_required by number, to confirm that the API
        // exists. invokeApi later passes this record to checkCaller, while the full record is
        // loaded by id on the next step.
        DynamicObject apiId = BusinessDataServiceHelper.loadSingle("isc_apic_by_dc_trigger", "id, auth_required", new QFilter[]{
            new QFilter("number", "=", apiNumber)
        });
        Assert.notNull(apiId, String.format(ResManager.loadKDString("%s 启动方案API不存在。", "DcTriggerApiDispatcher_6", "isc-iscb-platform-core", new Object[0]), apiNumber));

        final DynamicObject api = BusinessDataServiceHelper.loadSingle(apiId.get("id"), "isc_apic_by_dc_trigger");
        // The enable field must be exactly the string "1". These asserts sit before the try, so
        // their failures escape as exceptions, without an invocation log or an IscApiResult.
        Assert.isTrue("1".equals(api.get("enable")), String.format(ResManager.loadKDString("%s 启动方案API已禁用，禁止访问。", "DcTriggerApiDispatcher_7", "isc-iscb-platform-core", new Object[0]), apiNumber));

        DynamicObject log = null;
        try {
            // When invokeBegin returns null, the trace is keyed by entity/number and API id
            // (EXE_APIF); otherwise it is tied to the log record (EXE_APIL). Because this call is
            // inside the try, an exception from it still reaches invokeEnd, with log still null.
            log = IscApicUtil.invokeBegin(api, "isc_apic_by_dc_trigger", caller, data);
            Object returnData;
            if (log == null) {
                returnData = TraceStack.run(TraceType.EXE_APIF, "isc_apic_by_dc_trigger/" + apiNumber, api.getLong("id"), new TraceTask() {
                    @Override
                    public Object invoke() {
                        return invokeApi(caller, data, apiId, api);
                    }
                });
            } else {
                returnData = TraceStack.run(TraceType.EXE_APIL, log, new TraceTask() {
                    @Override
                    public Object invoke() {
                        return invokeApi(caller, data, apiId, api);
                    }
                });
            }
            // invokeEnd is called with the same log on success and on failure, even when that log
            // is null.
            IscApicUtil.invokeEnd(log, returnData, api);
            return ApiResult.success(returnData);
        } catch (Exception e) {
            IscApicUtil.invokeEnd(log, e, api);
            return IscApiResult.ex(e);
        }
    }

    /**
     * These checks run inside the trace, in this order: trace disabling, the caller check against
     * the id-only record, then input validation. Only after all three does anything execute.
     */
    private static Object invokeApi(String caller, Map<String, Object> data, DynamicObject apiId, DynamicObject api) {
        TraceUtil.checkDisableTrace(api);
        IscApicUtil.checkCaller(apiId, "isc_apic_by_dc_trigger", caller);
        CheckApiParamUtil.checkTriggerInput(api, data);
        String type = api.getString(EXECUTION_TYPE);
        boolean syn = api.getBoolean("syn");
        Object returnData;
        // EXECUTE with syn runs synchronously by trigger number; without syn it starts by trigger
        // id. PUSH does the same with the body's "data" entry converted to a list. Any other type,
        // including null, throws, and handle turns that into an error result.
        if ("EXECUTE".equals(type)) {
            returnData = syn ? DataCopyOpenApi.syncExecute(api.getString("trigger.number"), data) : DataCopyOpenApi.doCopyByTriggerId(api.get("trigger_id"), data, null, null);
        } else if ("PUSH".equals(type)) {
            List dataList = CollectionUtils.toList(data.get("data"));
            returnData = syn ? DataCopyOpenApi.syncExecuteByPushData(api.getString("trigger.number"), dataList) : DataCopyOpenApi.start(api.getLong("trigger_id"), dataList);
        } else {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("%s 不支持的执行方式。", "DcTriggerApiDispatcher_8", "isc-iscb-platform-core", new Object[0]), type));
        }
        return returnData;
    }

    /**
     * Returns without change when an open_apiservice record numbered DcTriggerApiDispatcher
     * already exists, so later class loads create no second entry.
     */
    public static void registerApiService() {
        QFilter filter = new QFilter("number", "=", "DcTriggerApiDispatcher");
        DynamicObject svc = BusinessDataServiceHelper.loadSingle("open_apiservice", "id", new QFilter[]{filter});
        if (svc != null) {
            return;
        }
        svc = BusinessDataServiceHelper.newDynamicObject("open_apiservice");
        svc.set("number", "DcTriggerApiDispatcher");
        svc.set("name", ResManager.loadKDString("启动方案API转发", "DcTriggerApiDispatcher_4", "isc-iscb-platform-core", new Object[0]));
        svc.set("appid", "TV3/VDJ86RC");
        svc.set("apiservicetype", 2);
        svc.set("enable", 1);
        svc.set("status", "C");
        svc.set("urlformat", DC_TRIGGER_API_DISPATCHER);
        svc.set("reqtype", 0);
        svc.set("httpmethod", 1);
        svc.set("contenttype", 0);
        svc.set("creator", 1);
        svc.set("createtime", new Timestamp(System.currentTimeMillis()));
        // The plugin JSON names this class, which binds the registered URL to doCustomService
        // here.
        String plugin = "[{\"Type\":0,\"_Type_\":\"Plugin\",\"ClassName\":\"kd.isc.iscb.platform.core.api.DcTriggerApiDispatcher\",\"Enabled\":true,\"rowKey\":null}]";
        svc.set("plugin", plugin);
        ExecutionData.execute(svc, "save");
    }

    @Override
    public String getVersion() {
        return "1.1";
    }
}
