/*
 * Decides whether an imported resource row should be skipped, returning a reason when it should.
 * isOmitted reads the row from the given import table and derives the entity name, operation,
 * primary key and the source_trace stored in the row's JSON content. checkImportResource turns
 * these into a message, or null to let the import go ahead. For INSERT, an existing record is a
 * reason to skip. For other operations, the local record's source_trace is compared with the
 * imported one by prefix. A reverse import is accepted only if the current tenant is absent from
 * the trace or the "reverse_import" parameter allows it.
 */
package kd.isc.iscb.platform.core.permission;

import java.sql.Connection;
import java.sql.Types;
import java.util.Collections;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.UrlUtil;
import kd.isc.iscb.platform.core.app.AppParameterServiceHelper;
import kd.isc.iscb.platform.core.imp.FileResourceUtil;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

/**
 * 导入控制
 *
 */
public class ImportController {



    /**
     * 判断当前环境，对应的导入记录是否跳过不导入。
     * @param table 导入记录表
     * @param entryId 导入记录行ID
     */
    public static boolean isOmitted(String table, long entryId){
        // Throws IscBizException when the entry id has no row, so isOmitted never continues with a
        // null row.
        DataRow resource = loadImportResource(table, entryId);
        String entityTitle = D.s(resource.get("ftype"));
        String entityName = FileResourceUtil.getEntityName(entityTitle);
        String operation = D.s(resource.get("foperation"));
        String pk = D.s(resource.get("fres_pk"));
        Object id = FileResourceUtil.parseResPK(pk, entityName);
        // Assumes fcontent holds a JSON object, because the result is cast to a Map.
        Map<String, Object> importResource = (Map<String, Object>) Json.toObject(D.s(resource.get("fcontent")));
        String importSourceTrace = D.s(importResource.get("source_trace"));

        String omittedMsg = checkImportResource(operation, entityName, id, importSourceTrace);
        // Only whether a message exists matters here; its text is discarded.
        return omittedMsg != null;
    }

    /**
     * Null means the resource should be imported. Any non-null string is the reason shown for
     * skipping it.
     */
    public static String checkImportResource(String operation, String entityName, Object id, String importSourceTrace) {
        if ("INSERT".equals(operation)) {
            if (QueryServiceHelper.exists(entityName, id)) { // 新增场景
                return ResManager.loadKDString("该资源导入方式为“关联”模式，并且系统内已存在该资源，则忽略导入；详细介绍请看导入方式的Tips信息。",
                        "ImportController_0", "isc-iscb-platform-core", new Object[0]);
            }
            return null;
        } else {
            // An entity type without a source_trace property cannot be compared, so it is never
            // blocked on non-INSERT operations.
            if (!hasSourceTraceProp(entityName)) {
                return null;
            }
            return checkResult(entityName, id, importSourceTrace);
        }
    }

    private static boolean hasSourceTraceProp(String entityName) {
        DataEntityPropertyCollection properties = EntityMetadataCache.getDataEntityType(entityName).getProperties();
        return properties.containsKey("source_trace");
    }

    /**
     * A missing local record, or a local record with no trace, allows the import. A local trace
     * combined with an imported trace of null blocks it.
     */
    private static String checkResult(String entityName, Object id, String importSourceTrace) {
        DynamicObject currentResource = getCurrentResource(entityName, id);
        if (currentResource == null) {
            return null;
        }
        String currentSourceTrace = D.s(currentResource.get("source_trace"));
        if (currentSourceTrace == null) {
            // 该资源不支持
            return null;
        }

        if (importSourceTrace == null) {
            return String.format(ResManager.loadKDString("本地资源不是导入资源的历史版本，不允许导入覆盖本地资源。\n请参考：%s\n若必须导入，可勾选被忽略的主资源进行强制导入，但请保证对现有资源无影响的情况下使用该功能！", "ImportController_1", "isc-iscb-platform-core", new Object[0]), UrlUtil.getValues("ImportController_1"));
        }
        return checkSourceTrace(currentSourceTrace, importSourceTrace);
    }

    private static DynamicObject getCurrentResource(String entityName, Object id) {
        QFilter[] filters = new QFilter[]{new QFilter("id", "=", id)};
        return QueryServiceHelper.queryOne(entityName, "source_trace", filters);
    }

    /**
     * Traces hold ";"-separated tenant ids. Example: local "t1", imported "t1;t2". This passes the
     * prefix check but is not equal. It is allowed if the current tenant is neither "t1" nor "t2";
     * otherwise it needs the parameter. An imported "t2" against local "t1" fails the prefix check
     * and is blocked. Equal traces return null.
     */
    private static String checkSourceTrace(String currentSourceTrace, String importSourceTrace) {
        if (importSourceTrace.startsWith(currentSourceTrace)) {
            // 正向导入
            if (importSourceTrace.equals(currentSourceTrace)) {
                // 不用导入
                return null;
            }
            // 反向导入
            if (notContainsCurrentTenant(importSourceTrace)) {
                return null;
            }
            if (allowReverseImport()) {
                return null;
            }
            return ResManager.loadKDString("导入资源在其他环境被修改过，不允许导入覆盖本地资源；", "ImportController_5", "isc-iscb-platform-core", new Object[0]) + "\r\n" +
                    ResManager.loadKDString("如需导入可在【公共设置】->【参数设置】->【系统参数】->【集成服务参数】->【资源是否支持反向导入】打开开关。", "ImportController_3", "isc-iscb-platform-core", new Object[0]);
        } else {
            return String.format(ResManager.loadKDString("本地资源不是导入资源的历史版本，不允许导入覆盖本地资源。\n请参考：%s\n若必须导入，可勾选被忽略的主资源进行强制导入，但请保证对现有资源无影响的情况下使用该功能！", "ImportController_1", "isc-iscb-platform-core", new Object[0]), UrlUtil.getValues("ImportController_1"));
        }

    }

    private static boolean notContainsCurrentTenant(String importSourceTrace) {
        // Tenant ids are matched as whole tokens, so a tenant id that is only part of a token does
        // not count as present.
        String[] importTraces = importSourceTrace.split(";");
        String tenantId = RequestContext.get().getTenantId();
        for (String trace : importTraces) {
            if (tenantId.equals(trace)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Any exception while reading the parameter counts as not allowed, which keeps the reverse
     * import blocked.
     */
    private static boolean allowReverseImport() {
        try {
            // 查询异常就相等于不允许
            String reverseImport = D.s(AppParameterServiceHelper.getAppParam("reverse_import"));
            return "reverse_import_yes".equals(reverseImport);
        } catch (Exception e) {
            return false;
        }
    }

    public static DataRow loadImportResource(String table, long entryid) {
        // The connection is closed in the finally block, whether the row is found or the exception
        // is thrown.
        Connection cn = TX.getConnection("ISCB", true);
        try {
            // The table name is joined into the SQL text; only the entry id is bound, as a BIGINT
            // parameter.
            String sql = "SELECT foperation,fres_pk,fcontent,ftype FROM " + table + " WHERE FENTRYID = ?";
            DataRow row = DbUtil.executeRow(cn,sql, Collections.singletonList(entryid),
                    Collections.singletonList(Types.BIGINT));
            if (row == null) {
                throw new IscBizException(String.format(ResManager.loadKDString("查询导入资源信息不存在，查询条件：table = %1$s ,FENTRYID = %2$s",
                        "ImportController_6", "isc-iscb-platform-core", new Object[0]), table, entryid));
            }
            return row;
        } finally {
            DbUtil.close(cn);
        }
    }

}
