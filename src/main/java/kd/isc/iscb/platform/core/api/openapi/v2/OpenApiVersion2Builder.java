/*
 * Builds and saves an openapi_customapi record for an ISC API record, leaving the parameter tables
 * to subclasses. buildOpen2ApiByDynamic loads the record matching the ISC API's prefixed number or
 * creates a new one, sets fixed and per-API fields, calls appendBaseInfo, then makeBodyEntries and
 * makeRespEntries, and finally saves with permission checks skipped and passes the result to
 * CommonUtil.check. Subclasses fill the body and response collections owned by the svc they
 * receive.
 */
package kd.isc.iscb.platform.core.api.openapi.v2;

import java.sql.Timestamp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.openapi.common.constant.ApiDefType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.isc.iscb.platform.core.api.ApiClassify;
import kd.isc.iscb.platform.core.api.openapi.OpenApi;
import kd.isc.iscb.platform.core.api.openapi.OpenApiBuilder;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

public abstract class OpenApiVersion2Builder implements OpenApiBuilder {

    protected static final String DISPATCHER_CLASS_NAME = "kd.isc.iscb.platform.core.api.OpenApiVersion2Dispatcher";
    protected static final String DISPATCH_METHOD = "route";

    @Override
    public DynamicObject buildApiServiceAndSave(DynamicObject iscApi) {
        return buildOpen2ApiByDynamic(iscApi);
    }

    private DynamicObject getOpenApiDynamicObject(DynamicObject iscApi) {
        // The lookup key is the prefix for the ISC entity type name followed by the API's number.
        String number = ApiClassify.getPrefix(iscApi.getDataEntityType().getName()) + iscApi.get("number");
        DynamicObject openApi = OpenApi.getOpenApi(number, "openapi_customapi");
        if (openApi == null) {
            DynamicObject svc = BusinessDataServiceHelper.newDynamicObject("openapi_customapi");
            // Only a newly created record gets creator and createtime; an existing record keeps
            // its own.
            svc.set("creator", 1);
            svc.set("createtime", new Timestamp(System.currentTimeMillis()));
            return svc;
        } else {
            return openApi;
        }
    }

    public DynamicObject buildOpen2ApiByDynamic(DynamicObject iscApi) {
        DynamicObject svc = getOpenApiDynamicObject(iscApi);
        String openApiNumber = getOpenApiNumber(iscApi);
        svc.set("number", openApiNumber);
        // The route path ends with the open API number, e.g. number X gives /v2/iscb/route/X.
        svc.set("urlformat", "/v2/iscb/route/" + openApiNumber);
        svc.set("name", iscApi.getString("name"));
        // 固定的应用id
        svc.set("appid", "TV3/VDJ86RC");
        svc.set("apiservicetype", 2);
        svc.set("enable", 1);
        svc.set("status", "C");
        // 不启用异步
        svc.set("isasync", 0);

        String name = iscApi.getDataEntityType().getName();
        // Only flow-type APIs set isoutparawithoutstatus: false when asyn is set, otherwise the
        // API's original_data value.
        if (StringUtil.equals(name, "isc_apic_by_sf")) {
            if (D.x(iscApi.get("asyn"))) {
                svc.set("isoutparawithoutstatus", false);
            } else {
                svc.set("isoutparawithoutstatus", iscApi.get("original_data"));
            }
        }

        svc.set("httpmethod", 1);
        svc.set("modifier", 1);
        svc.set("version", "2");
        svc.set("modifytime", new Timestamp(System.currentTimeMillis()));

        // Every record built here points at the same dispatcher class and method.
        svc.set("classname", DISPATCHER_CLASS_NAME);
        svc.set("methodname", DISPATCH_METHOD);
        svc.set("customsort", 1338403334104677376L);
        svc.set("apideftype",ApiDefType.WSDL.getCode());

        appendBaseInfo(svc, iscApi);

        // Body and response tables are built after the base fields, and each call returns the
        // svc's own cleared and refilled collection.
        svc.set("bodyentryentity", makeBodyEntries(svc, iscApi));
        svc.set("respentryentity", makeRespEntries(svc, iscApi));

        OperationResult result = OperationServiceHelper.executeOperate("save", "openapi_customapi", new DynamicObject[]{svc}, CommonUtil.getSkipPermissionOption());
        CommonUtil.check(result);
        return svc;
    }

    protected void appendBaseInfo(DynamicObject svc, DynamicObject api) {
        svc.set("namespace", api.get("namespace"));
        svc.set("wsinputparam", api.get("wsinputparam"));
        svc.set("wsoutputparam", api.get("wsoutputparam"));
        // 仅在存在该字段时设置
        if (svc.containsProperty("wsmethodname")) {
            svc.set("wsmethodname", api.get("number"));
        }
    }

    protected abstract DynamicObjectCollection makeBodyEntries(DynamicObject svc, DynamicObject api);

    protected abstract DynamicObjectCollection makeRespEntries(DynamicObject svc, DynamicObject api);
}
