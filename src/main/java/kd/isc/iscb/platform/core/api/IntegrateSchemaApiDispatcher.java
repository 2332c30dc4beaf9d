/*
 * Exposes integration-schema records of entity isc_apic_by_dc_schema as web API calls, following
 * the same permission, log and trace flow as the start-plan dispatcher. doCustomService requires a
 * query string and reads api_number and caller from it. handle loads only an enabled record from
 * cache and traces invokeApi. invokeApi validates the caller and input, then hands off to
 * dispatchService. dispatchService maps the record's type to a DataCopyOpenApi schema operation,
 * using its schema number, ignore_error flag and max_count. A static block at the end registers
 * the open_apiservice entry when the class loads.
 */
package kd.isc.iscb.platform.core.api;

import java.sql.Timestamp;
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
import kd.isc.iscb.platform.core.connector.apic.doc.schema.DcType;
import kd.isc.iscb.platform.core.connector.self.ExecutionData;
import kd.isc.iscb.platform.core.dc.DataCopyOpenApi;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.platform.core.trace.TraceUtil;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.trace.TraceTask;

public class IntegrateSchemaApiDispatcher implements IBillWebApiPlugin {
    public static final String ISC_SCHEMA_API_SERVICE_URL = "/app/iscb/IntegrateSchemaApiDispatcher";

    private static final String NUMBER = "number";

    private static final String CALLER = "caller";
    @Override
    public ApiResult doCustomService(WebApiContext ctx) {
        Map<String, Object> objectMap = ctx.getQueryString();
        if (objectMap == null) {
            // A missing query string gives a failure result rather than an empty map. The body is
            // passed on as is, so it may be null.
            return ApiResult.fail(ResManager.loadKDString("URL参数不正确，需要包含API编码。","IntegrateSchemaApiDispatcher_0",
                    "isc-iscb-platform-core",new Object[0]));
        }

        String apiNumber = D.s(objectMap.get("api_number"));
        String caller = D.s(objectMap.get(CALLER));

        return handle(apiNumber, caller, ctx.getData());
    }

    public static ApiResult handle(String apiNumber, String caller, Map<String, Object> data) {
        ApiResult permResult = UserPermissionUtil.checkAPIPermByParam("isc_apic_by_dc_schema", "4TAR7QONT/3J");
        if (!permResult.getSuccess()){
            return permResult;
        }
        // This assert sits outside the try, so a null number escapes as an exception instead of an
        // ApiResult.
        Assert.notNull(apiNumber, ResManager.loadKDString("集成方案API编码不允许为空。","IntegrateSchemaApiDispatcher_1",
                "isc-iscb-platform-core",new Object[0]));
        // The filter requires both the number and enable = "1", so a disabled API and a missing
        // one produce the same "not found" failure.
        DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache(
                "isc_apic_by_dc_schema",
                new QFilter[]{
                new QFilter(NUMBER, "=", apiNumber)
                        .and(new QFilter("enable", "=", "1"))
        });
        if (object == null) {
            return ApiResult.fail(ResManager.loadKDString("未找到可用的API，请确保API已经启用。","IntegrateSchemaApiDispatcher_2",
                    "isc-iscb-platform-core",new Object[0]));
        }

        // invokeBegin is called before the try, so an exception it throws is never passed to
        // invokeEnd.
        DynamicObject log = IscApicUtil.invokeBegin(object, "isc_apic_by_dc_schema", caller, data);

        try {
            List<Map<String, Object>> result;
            if (log == null) {
                // The trace result is cast to a list of maps, the type dispatchService returns for
                // every supported type. A null log selects EXE_APIF, keyed by entity/number and
                // id; otherwise EXE_APIL uses the log.
                result =(List<Map<String, Object>>) TraceStack.run(TraceType.EXE_APIF, "isc_apic_by_dc_schema/" + apiNumber, object.getLong("id"), new TraceTask() {
                    @Override
                    public Object invoke() {
                        return invokeApi(caller, data, object);
                    }
                });
            } else {
                result =(List<Map<String, Object>>) TraceStack.run(TraceType.EXE_APIL, log, new TraceTask() {
                    @Override
                    public Object invoke() {
                        return invokeApi(caller, data, object);
                    }
                });
            }
            // The success result is built before invokeEnd, which receives the raw list rather
            // than the ApiResult.
            ApiResult apiResult = ApiResult.success(result);
            IscApicUtil.invokeEnd(log, result, object);
            return apiResult;
        } catch (Exception e) {
            IscApicUtil.invokeEnd(log, e, object);
            return IscApiResult.ex(e);
        }
    }

    private static List<Map<String, Object>> invokeApi(String caller, Map<String, Object> data, DynamicObject object) {
        TraceUtil.checkDisableTrace(object);
        IscApicUtil.checkCaller(object, "isc_apic_by_dc_schema", caller);
        CheckApiParamUtil.checkDcInput(object,data);
        List<Map<String, Object>> r = dispatchService(data,object);

        return r;
    }

    private static List<Map<String, Object>> dispatchService(Map<String, Object> params, DynamicObject object) {

        String schema = object.getString("schema.number");
        String type = object.getString("type");
        boolean ignoreError = D.x(object.get("ignore_error"));
        int maxCount = D.i(object.get("max_count"));
        // A max_count of 0 becomes 1000; for example, 0 gives 1000 and 50 stays 50. Only PULL and
        // EXECUTE receive this value.
        if (0 == maxCount) {
            maxCount  = 1000;
        }
        // DcType.valueOf throws for a null type or a name that is not a constant. So the final
        // else is reached only for a valid DcType other than these four. The exception is caught
        // in handle and returned as an error result.
        if (DcType.PULL == DcType.valueOf(type)) {
            return  DataCopyOpenApi.pullBySchema(schema,params,maxCount,ignoreError);
        } else if (DcType.TRANSFER  == DcType.valueOf(type)) {
            // TRANSFER and PUSH pass only the body's "data" entry as a list, while PULL and
            // EXECUTE get the whole body map. TRANSFER also ignores ignore_error.
            List<Map<String, Object>> data = CollectionUtils.toList(params.get("data"));
            return DataCopyOpenApi.transferBySchema(schema, data);
        } else if (DcType.PUSH  == DcType.valueOf(type)) {
            List<Map<String, Object>> data = CollectionUtils.toList(params.get("data"));
            return DataCopyOpenApi.pushBySchema(schema,data,ignoreError);
        } else if (DcType.EXECUTE == DcType.valueOf(type)) {
            return DataCopyOpenApi.executeBySchema(schema,params,maxCount,ignoreError);
        } else {
            throw new UnsupportedOperationException(String.format(ResManager.loadKDString("未识别api接口：%s","IntegrateSchemaApiDispatcher_5",
                    "isc-iscb-platform-core",new Object[0]), type));
        }
    }

    @Override
    public String getVersion() {
        return "1.1";
    }

	private static final Log logger = LogFactory.getLog(IntegrateSchemaApiDispatcher.class);

	static {
		try {
			registerApiService();
		} catch (Exception e) {
			logger.warn("init integrate schema api dispatcher failed.");
		}
	}
	/**
	 * Returns early when an open_apiservice record numbered IntegrateSchemaApiDispatcher exists.
	 * Otherwise it saves a new one whose plugin JSON names this class and whose URL is
	 * ISC_SCHEMA_API_SERVICE_URL.
	 */
	public static void registerApiService(){
        QFilter filter = new QFilter("number", "=", "IntegrateSchemaApiDispatcher");
        DynamicObject svc = BusinessDataServiceHelper.loadSingle("open_apiservice", "id", new QFilter[]{filter});
        if (svc != null) {
            return;
        }
        svc = BusinessDataServiceHelper.newDynamicObject("open_apiservice");
        svc.set("number", "IntegrateSchemaApiDispatcher");
        svc.set("name", ResManager.loadKDString("集成方案API转发","IntegrateSchemaApiDispatcher_4",
                "isc-iscb-platform-core",new Object[0]));
		svc.set("appid", "TV3/VDJ86RC");
        svc.set("apiservicetype", 2);
        svc.set("enable", 1);
        svc.set("status",  "C") ;
        svc.set("urlformat", ISC_SCHEMA_API_SERVICE_URL);
        svc.set("reqtype", 0);
        svc.set("httpmethod", 1);
        svc.set("contenttype", 0);
        svc.set("creator", 1);
        svc.set("createtime", new Timestamp(System.currentTimeMillis()));
        String plugin = "[{\"Type\":0,\"_Type_\":\"Plugin\",\"ClassName\":\"kd.isc.iscb.platform.core.api.IntegrateSchemaApiDispatcher\",\"Enabled\":true,\"rowKey\":null}]";
        svc.set("plugin", plugin);
		ExecutionData.execute(svc, "save");
    }
}
