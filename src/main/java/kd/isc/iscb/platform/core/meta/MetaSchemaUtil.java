/*
 * Copies metadata from external systems, reached through data-source connections, into
 * isc_metadata_schema records, and calls the services those records describe. A batch sync makes
 * two passes. The first creates a placeholder record for every object, keyed by a hash of type,
 * name and data-source id. The second fetches each placeholder's full schema through the connector
 * and writes it with generateSchema, tallying the results on the job. A single record can also be
 * refreshed on demand, and each path that opens a connector connection pushes a resource-license
 * flag first and pops it in a finally block. Attachment helpers build a virtual file-list entity
 * and describe target attachment properties when both systems support file transfer.
 */
package kd.isc.iscb.platform.core.meta;

import com.alibaba.fastjson.JSON;

import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.Assert;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.platform.core.cache.data.DataSource;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.connector.olap.OlapCubeMeasuresCache;
import kd.isc.iscb.platform.core.dc.e.ServiceUtil;
import kd.isc.iscb.platform.core.dc.e.p.ViewUtil;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.platform.core.util.ConnectionUtil;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.StringUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Holds only constants and static methods; all lasting state is in the persisted records and in
 * connector caches that the sync methods clear.
 */
@SdkDeprecated
public class MetaSchemaUtil {

    /**
     * Route name for the raw SQL queries against the platform's own tables in getIERPFilePropInfo
     * and getTargetType.
     */
    private static final String DB_ROUTER_ISCB = "ISCB";
    /**
     * Read with getLong to get the id of the data source that owns a metadata record.
     */
    private static final String FIELD_GROUP_ID = "group_id";
    private static final String SYSTEM_IERP = "ierp";
    private static final String SYSTEM_SELF = "self";
    private static final String SYSTEM_EAS = "eas";
    private static final String FIELD_TITLE = "title";
    private static final String ENTRIES_EVENTS = "events";
    private static final String ENTRIES_ACTIONS = "actions";
    private static final String DATA_TYPE_STRING = "string";
    /**
     * Full name of the virtual attachment entity that createVirtualFileListMeta creates per data
     * source.
     */
    private static final String SPECIAL_BIZ_ENTITY_$FILE_LIST = "$file_list";
    private static final String FIELD_DATA_SCHEMA = "data_schema";
    private static final String FIELD_DATA_TYPE = "data_type";
    private static final String FIELD_PROP_LABEL = "prop_label";
    private static final String FIELD_PROP_NAME = "prop_name";
    private static final String ENTRIES_PROPERTIES = "properties";
    private static final String FIELD_ENABLE = "enable";
    private static final String RESULT_JST = "result_jst";
    private static final String RESULT_JST_TAG = "result_jst_tag";
    private static final String FIELD_REMARK = "remark";
    private static final String FIELD_MODIFYTIME = "modifytime";
    private static final String TYPE_QUERY = "QUERY";
    private static final String TYPE_STRUCT = "STRUCT";
    private static final String TYPE_VIEW = "VIEW";
    private static final String TYPE_SERVICE = "SERVICE";
    private static final String TYPE_ENUM = "ENUM";
    private static final String TYPE_ENTITY = "ENTITY";
    private static final String TYPE_TABLE = "TABLE";
    private static final String TYPE_EVT_RSC = "EVT_RSC";
    private static final String FIELD_MODIFIER = "modifier";
    private static final String FIELD_CREATETIME = "createtime";
    private static final String FIELD_CREATOR = "creator";
    private static final String FIELD_TABLE_NAME = "table_name";
    private static final String FIELD_NUMBER = "number";
    private static final String FIELD_NAME = "name";
    private static final String FIELD_STATUS = "status";

    private static final String FIELD_GROUP = "group";

    private static final String FIELD_TYPE = "type";
    private static final String FIELD_FULL_NAME = "full_name";
    private static final String FIELD_ERROR_STACK_TAG = "error_stack_tag";
    private static final String FIELD_ERROR_STACK = "error_stack";
    /**
     * State codes written in this class: W for a new placeholder, S after a successful schema
     * write, F after a failure, and Z for a refreshed struct.
     */
    private static final String FIELD_STATE = "state";
    /**
     * False on placeholders and set to true by generateSchema; the batch detail pass skips records
     * where it is true.
     */
    private static final String FIELD_IS_INIT = "is_init";
    private static final String ENTITY_ISC_METADATA_SCHEMA = "isc_metadata_schema";
    private static final String FIELD_ID = "id";
    private static final String FIELD_DBLINK = "dblink";
    private static final String ENTITY_ISC_DATA_SOURCE = "isc_data_source";

    /**
     * Runs the full sync for one job. Every object is registered before any detail is fetched, and
     * the job's total, basic, success and failed counters are updated as it goes.
     */
    public static void syncMetaList(SyncMetaJob job) {
        DynamicObject dataSource = BusinessDataServiceHelper.loadSingle(job.getDataSource(), ENTITY_ISC_DATA_SOURCE);
        ConnectionWrapper cn = null;
        // Pushed before the try so that the popResLicense in finally always has a matching push,
        // even when checkConnection throws.
        ConnectionManager.pushResLicense(true);
        try {
            ConnectionManager.checkConnection(dataSource);
            DynamicObject dbLink = dataSource.getDynamicObject(FIELD_DBLINK);
            // The connection comes from the data source's database link and is shared by both
            // passes, so it must stay open until the finally block.
            cn = ConnectionManager.getConnection(dbLink.getLong(FIELD_ID));

            Map<String, MetaType> metas = ConnectionManager.getMetaList(cn);
            // The total is the number of objects listed by the connector; each object later adds
            // one to either the success or the failed counter.
            job.setTotal(metas.size());

            // Ids are collected first so that the second pass can load records that already exist.
            // When a detail sync writes a related entity's schema through saveSubEntityList, that
            // entity's is_init becomes true, and its own turn in the second pass is then skipped
            // and counted as a success.
            List<Object> ids = new ArrayList<>(metas.size());
            for (Map.Entry<String, MetaType> e : metas.entrySet()) {
                // A cancel signal here escapes the loop as an exception; the finally block still
                // clears caches and releases the license and connection.
                SignalManager.checkCancelSignal();
                Object id = syncMetaBasic(dataSource, e);
                ids.add(id);
                job.incBasics();
            }
            for (Object id : ids) {
                SignalManager.checkCancelSignal();
                syncMetaDetail(dataSource, cn, id, job);
            }
        } finally {
            // Cleanup runs on success, failure and cancel. cn is null when getConnection was never
            // reached, and the cache helper checks for that.
            cacheAbleObjectManagerClearCache(cn);
            ConnectionManager.clearTableCache();
            OlapCubeMeasuresCache.clearCubeMeasuresCache();
            ConnectionManager.popResLicense();
            ConnectorUtil.close(cn);
        }
    }

    /**
     * Clears the global object cache only when the connection's factory asks for it after a sync;
     * a null connection or factory leaves the cache alone.
     */
    @SuppressWarnings("deprecation")
    private static void cacheAbleObjectManagerClearCache(ConnectionWrapper cn) {
        // 清除缓存
        if (cn != null && cn.getFactory() != null && cn.getFactory().clearCacheAfterSyn()) {
            CacheableObjectManager.clearCache();
        }
    }

    /**
     * Syncs one record for the batch and never throws a sync error. A failure is counted and
     * stored on the record, so one bad object does not stop the rest of the loop.
     */
    private static void syncMetaDetail(DynamicObject dataSource, ConnectionWrapper cn, Object id, SyncMetaJob job) {
        DynamicObject meta = BusinessDataServiceHelper.loadSingle(id, ENTITY_ISC_METADATA_SCHEMA);
        // A null is_init counts as not initialized, so such records are synced rather than
        // skipped.
        if (meta.get(FIELD_IS_INIT) != null && meta.getBoolean(FIELD_IS_INIT)) {
            job.incSuccess();
            return;
        }
        try {
            syncMetaInfo(dataSource, cn, meta);
            job.incSuccess();
        } catch (Throwable error) {
            job.incFailed();
            saveErrorStack(meta, error);
        }
    }

    /**
     * Marks the record failed and saves it at once. It keeps a summary trimmed to 200 characters
     * in error_stack and the full text in error_stack_tag.
     */
    private static void saveErrorStack(DynamicObject object, Throwable error) {
        String message = StringUtil.toString(error);
        object.set(FIELD_STATE, "F");
        object.set(FIELD_ERROR_STACK, StringUtil.trim(message, 200));
        object.set(FIELD_ERROR_STACK_TAG, message);
        SaveServiceHelper.save(new DynamicObject[] {object});
    }

    /**
     * Creates or finds the placeholder for one listed object and returns its id. TABLE goes to the
     * table path, which lower-cases the name. Six other types share the common path. STRUCT and
     * any other type throw UnsupportedOperationException with the message "name:type".
     */
    @SuppressWarnings("incomplete-switch")
    public static Object syncMetaBasic(DynamicObject dataSource, Map.Entry<String, MetaType> e) {
        MetaType type = e.getValue();
        String name = e.getKey();
        switch (type) {
            case TABLE:
                return syncTableBasic(dataSource, name);
            case ENTITY:
            case ENUM:
            case SERVICE:
            case VIEW:
            case QUERY:
            case EVT_RSC:
                return syncCommonBasic(dataSource, type, name);
            default:
                break;
        }
        throw new UnsupportedOperationException(name + ":" + type);
    }

    /**
     * Is idempotent because the id is derived from the object's identity. A second call with the
     * same type, data source and name finds the same row and returns its id without changing it.
     * The name's case is kept as given.
     */
    public static Object syncCommonBasic(DynamicObject dataSource, MetaType metaType, String fullName) {
        DynamicObject existObj = getExistMeta(metaType, dataSource, fullName);
        if (existObj == null) {
            DynamicObject newObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_ISC_METADATA_SCHEMA);
            // The id is computed rather than generated, so getExistMeta can find this row again
            // from type, source and name alone.
            Long id = getHashId(metaType, D.l(dataSource.getPkValue()), fullName);
            newObject.set(FIELD_ID, id);
            newObject.set(FIELD_FULL_NAME, fullName);
            newObject.set(FIELD_TYPE, metaType.name());
            newObject.set(FIELD_GROUP, dataSource);
            newObject.set(FIELD_IS_INIT, Boolean.FALSE);
            newObject.set(FIELD_STATUS, "A");
            newObject.set(FIELD_STATE, "W");
            setCreateInfo(newObject);
            SaveServiceHelper.save(new DynamicObject[] {newObject});
            return id;
        }
        return existObj.get(FIELD_ID);
    }

    /**
     * Lower-cases the name for the hash and for full_name, so the same table listed as Orders or
     * ORDERS maps to one record. table_name keeps the original case for later getTableInfo calls.
     * For example, Orders gives full_name orders, number ORDERS and table_name Orders.
     */
    private static Object syncTableBasic(DynamicObject dataSource, String table_name) {
        DynamicObject existObj = getExistMeta(MetaType.TABLE, dataSource, table_name.toLowerCase());
        if (existObj == null) {
            DynamicObject newObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_ISC_METADATA_SCHEMA);
            Long id = getHashId(MetaType.TABLE, D.l(dataSource.getPkValue()), table_name.toLowerCase());
            newObject.set(FIELD_ID, id);
            newObject.set(FIELD_NAME, new LocaleString(table_name.toUpperCase()));
            newObject.set(FIELD_NUMBER, table_name.toUpperCase());
            newObject.set(FIELD_TABLE_NAME, table_name);
            newObject.set(FIELD_FULL_NAME, table_name.toLowerCase());
            newObject.set(FIELD_TYPE, TYPE_TABLE);
            newObject.set(FIELD_GROUP, dataSource);
            newObject.set(FIELD_IS_INIT, Boolean.FALSE);
            newObject.set(FIELD_STATUS, "A");
            newObject.set(FIELD_STATE, "W");
            setCreateInfo(newObject);
            SaveServiceHelper.save(new DynamicObject[] {newObject});
            return id;
        }
        return existObj.get(FIELD_ID);
    }

    /**
     * Hashes the text form of the type, the name and the data-source id, joined by CRLF and
     * encoded as UTF-8, into a 64-bit murmur value, then takes its absolute value. For example, a
     * TABLE named orders in source 42 hashes the text TABLE, orders and 42 on three lines.
     */
    public static Long getHashId(MetaType type, long dataSourceId, String name) {
        return Math.abs(Hash.mur64((type + "\r\n" + name + "\r\n" + dataSourceId).getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Stamps the creator with the current request's user and the create time with the server's
     * local clock.
     */
    public static void setCreateInfo(DynamicObject o) {
        o.set(FIELD_CREATOR, RequestContext.get().getUserId());
        o.set(FIELD_CREATETIME, Timestamp.valueOf(LocalDateTime.now()));
    }

    // 同步单个元数据
    private static void syncMetaInfo(DynamicObject dataSource, ConnectionWrapper cn, DynamicObject meta) {

        // Compares types ignoring case, unlike the single-record path in syncMetaSchema, which
        // uses exact equals.
        String type = meta.getString(FIELD_TYPE);
        if (type.equalsIgnoreCase(TYPE_TABLE)) {
            syncTableInfo(dataSource, cn, meta.getString(FIELD_TABLE_NAME), meta);
        } else if (type.equalsIgnoreCase(TYPE_ENTITY)) {
            Map<String, Object> data = new HashMap<>(1);
            // Tells the connector that this entity fetch is part of a batch; the single-record
            // path passes false instead. What the flag changes is up to the connector.
            data.put("isBatchSync", true);
            syncEntityInfo(cn, dataSource, meta, data);
        } else if (type.equalsIgnoreCase(TYPE_ENUM)) {
            syncEnumInfo(dataSource, cn, meta.getString(FIELD_FULL_NAME), meta);
        } else if (type.equalsIgnoreCase(TYPE_QUERY)) {
            syncQueryServicInfoX(cn, dataSource, meta);
        } else if (type.equalsIgnoreCase(TYPE_SERVICE)) {
            syncServiceInfoX(cn, dataSource, meta);
        } else if (type.equalsIgnoreCase(TYPE_VIEW)) {
            // Views are described by ViewUtil from the connection and the record itself, not by a
            // name lookup.
            Map<String, Object> view_info = ViewUtil.getViewInfo(cn, meta);
            SaveServiceHelper.save(new DynamicObject[] {generateSchema(dataSource, view_info, meta)});
        } else if (type.equalsIgnoreCase(TYPE_STRUCT)) {
            // 结构体不单独同步
        } else if (type.equalsIgnoreCase(TYPE_EVT_RSC)) {
            syncEventSrcInfo(cn, dataSource, meta);
        } else {
            // The message falls back to table_name when full_name is empty.
            throw new UnsupportedOperationException(
                (StringUtil.isEmpty(meta.getString(FIELD_FULL_NAME)) ? meta.getString(FIELD_TABLE_NAME)
                    : meta.getString(FIELD_FULL_NAME)) + ":" + type);
        }
    }

    /**
     * Fetches the enum by its full name and writes it onto the existing record in one save.
     */
    private static void syncEnumInfo(DynamicObject dataSource, ConnectionWrapper cn, String enum_name,
        DynamicObject meta) {
        Map<String, Object> enum_info = ConnectionManager.getEnum(cn, enum_name);
        SaveServiceHelper.save(new DynamicObject[] {generateSchema(dataSource, enum_info, meta)});
    }

    /**
     * Puts the lower-cased name into full_name and the upper-cased name into name. generateSchema
     * then keeps full_name matching the hash identity and sets number to the upper-case name.
     */
    private static void syncTableInfo(DynamicObject dataSource, ConnectionWrapper cn, String table_name,
        DynamicObject meta) {
        Map<String, Object> table_info = ConnectionManager.getTableInfo(cn, table_name);
        table_info.put(FIELD_FULL_NAME, table_name.toLowerCase());
        table_info.put(FIELD_NAME, table_name.toUpperCase());
        SaveServiceHelper.save(new DynamicObject[] {generateSchema(dataSource, table_info, meta)});
    }

    /**
     * Refreshes one record on demand, for example from a user action. Unlike the batch path, a
     * failure is stored on the record and then rethrown, and the object cache is cleared only on
     * success.
     */
    public static void syncMetaSchema(Object id) {
        DynamicObject meta = BusinessDataServiceHelper.loadSingle(id, ENTITY_ISC_METADATA_SCHEMA);
        DynamicObject dataSource = BusinessDataServiceHelper.loadSingle(meta.getLong(FIELD_GROUP_ID), ENTITY_ISC_DATA_SOURCE);
        DynamicObject dbLink = dataSource.getDynamicObject(FIELD_DBLINK);
        // A data source without a database link is rejected with a message naming the source's
        // number, before any license is pushed.
        if (dbLink == null) {
            throw new IscBizException(String.format(ResManager.loadKDString("数据源(%s)没有配置连接。", "MetaSchemaUtil_16", "isc-iscb-platform-core", new Object[0]),
                dataSource.get(FIELD_NUMBER)));
        }
        ConnectionManager.pushResLicense(true);
        ConnectionWrapper cn = null;
        try {
            cn = ConnectionManager.getConnection(dbLink.getLong(FIELD_ID));
            syncMetaSchema(meta, dataSource, cn);
            cacheAbleObjectManagerClearCache(cn);
        } catch (Throwable error) {
            saveErrorStack(meta, error);
            // Rethrown after the F state is saved, so the caller sees the failure while the record
            // already shows it.
            throw error;
        } finally {
            ConnectorUtil.close(cn);
            ConnectionManager.popResLicense();
        }
    }

    /**
     * Single-record dispatch by exact type match. Unlike the batch path, the table branch stores
     * the connector's full_name and name as returned. A STRUCT here is only marked Z and saved,
     * with no fetch.
     */
    private static void syncMetaSchema(DynamicObject meta, DynamicObject dataSource, ConnectionWrapper cn) {
        if (TYPE_TABLE.equals(meta.get(FIELD_TYPE))) {
            Map<String, Object> table_info = ConnectionManager.getTableInfo(cn, meta.getString(FIELD_TABLE_NAME));
            SaveServiceHelper.save(new DynamicObject[] {generateSchema(dataSource, table_info, meta)});
            // The table cache is cleared right after the save so that later reads see the
            // refreshed table.
            ConnectionManager.clearTableCache();
        } else if (TYPE_ENTITY.equals(meta.get(FIELD_TYPE))) {
            Map<String, Object> data = new HashMap<>(1);
            data.put("isBatchSync", false);
            syncEntityInfo(cn, dataSource, meta, data);
        } else if (TYPE_EVT_RSC.equals(meta.get(FIELD_TYPE))) {
            syncEventSrcInfo(cn, dataSource, meta);
        } else if (TYPE_ENUM.equals(meta.get(FIELD_TYPE))) {
            Map<String, Object> enum_info = ConnectionManager.getEnum(cn, meta.getString(FIELD_FULL_NAME));
            SaveServiceHelper.save(new DynamicObject[] {generateSchema(dataSource, enum_info, meta)});
        } else if (TYPE_SERVICE.equals(meta.get(FIELD_TYPE))) {
            syncServiceInfoX(cn, dataSource, meta);
        } else if (TYPE_VIEW.equals(meta.get(FIELD_TYPE))) {
            Map<String, Object> view_info = ViewUtil.getViewInfo(cn, meta);
            SaveServiceHelper.save(new DynamicObject[] {generateSchema(dataSource, view_info, meta)});
        } else if (TYPE_STRUCT.equals(meta.get(FIELD_TYPE))) {
            meta.set(FIELD_STATE, "Z");
            SaveServiceHelper.save(new DynamicObject[]{meta});
        } else if (TYPE_QUERY.equals(meta.get(FIELD_TYPE))) {
            syncQueryServicInfoX(cn, dataSource, meta);
        } else {
            throw new UnsupportedOperationException(meta.getString(FIELD_TYPE));
        }
    }

    /**
     * The connector may return several related objects for one event source; saveSubEntityList
     * decides which record each one updates.
     */
    public static void syncEventSrcInfo(ConnectionWrapper cn, DynamicObject dataSource, DynamicObject meta) {
        List<Map<String, Object>> entityInfoList = ConnectionManager.getEventSrc(cn, meta.getString(FIELD_FULL_NAME));
        saveSubEntityList(dataSource, meta, entityInfoList);
    }

    public static void syncEntityInfo(ConnectionWrapper cn, DynamicObject dataSource, DynamicObject meta) {
        List<Map<String, Object>> entityInfoList = ConnectionManager.getEntity(cn, meta.getString(FIELD_FULL_NAME));
        saveSubEntityList(dataSource, meta, entityInfoList);
    }

    /**
     * Same as the overload above, but passes params, which carry the isBatchSync flag, through to
     * the connector.
     */
    public static void syncEntityInfo(ConnectionWrapper cn, DynamicObject dataSource, DynamicObject meta,
        Map<String, Object> params) {
        List<Map<String, Object>> entityInfoList = ConnectionManager.getEntity(cn, meta.getString(FIELD_FULL_NAME), params);
        saveSubEntityList(dataSource, meta, entityInfoList);
    }

    public static void syncServiceInfoX(ConnectionWrapper cn, DynamicObject dataSource, DynamicObject meta) {
        List<Map<String, Object>> serviceInfoList = ConnectionManager.getServiceX(cn, meta.getString(FIELD_FULL_NAME));
        saveSubEntityList(dataSource, meta, serviceInfoList);
    }

    /**
     * Uses the same service fetch as syncServiceInfoX but forces every returned entry's type to
     * QUERY. The matching entry is therefore stored as QUERY. Any non-matching entry no longer
     * matches ENTITY, ENUM or STRUCT in saveSubEntityList and is skipped.
     */
    public static void syncQueryServicInfoX(ConnectionWrapper cn, DynamicObject dataSource, DynamicObject meta) {
        List<Map<String, Object>> serviceInfoList = ConnectionManager.getServiceX(cn, meta.getString(FIELD_FULL_NAME));
        for (Map<String, Object> svc_info : serviceInfoList) {
            svc_info.put("type", "QUERY");
        }
        saveSubEntityList(dataSource, meta, serviceInfoList);
    }

    /**
     * An entry whose full_name equals the record's updates that record. Any other entry of type
     * ENTITY, ENUM or STRUCT gets its placeholder ensured by syncCommonBasic, is then loaded and
     * filled. Other types are ignored. Every non-matching entry must carry a type value, because
     * equals is called on it.
     */
    private static void saveSubEntityList(DynamicObject dataSource, DynamicObject meta,
        List<Map<String, Object>> entityInfoList) {
        for (Map<String, Object> info : entityInfoList) {
            String full_name = (String)info.get("full_name");
            if (meta.getString(FIELD_FULL_NAME).equals(full_name)) {
                SaveServiceHelper.save(new DynamicObject[] {generateSchema(dataSource, info, meta)});
            } else {
                if (info.get("type").equals(TYPE_ENTITY)) {
                    Object hashId = syncCommonBasic(dataSource, MetaType.ENTITY, full_name);
                    // Loaded in full after syncCommonBasic, because generateSchema needs a
                    // complete record and syncCommonBasic returns only the id.
                    DynamicObject tempMeta = BusinessDataServiceHelper.loadSingle(hashId, ENTITY_ISC_METADATA_SCHEMA);
                    SaveServiceHelper.save(new DynamicObject[] {generateSchema(dataSource, info, tempMeta)});
                } else if (info.get("type").equals(TYPE_ENUM)) {
                    Object hashId = syncCommonBasic(dataSource, MetaType.ENUM, full_name);
                    DynamicObject tempMeta = BusinessDataServiceHelper.loadSingle(hashId, ENTITY_ISC_METADATA_SCHEMA);
                    SaveServiceHelper.save(new DynamicObject[] {generateSchema(dataSource, info, tempMeta)});
                }else if (info.get("type").equals(TYPE_STRUCT)) {
                    Object hashId = syncCommonBasic(dataSource, MetaType.STRUCT, full_name);
                    DynamicObject tempMeta = BusinessDataServiceHelper.loadSingle(hashId, ENTITY_ISC_METADATA_SCHEMA);
                    SaveServiceHelper.save(new DynamicObject[] {generateSchema(dataSource, info, tempMeta)});
                }
            }
        }
    }

    /**
     * Looks a record up by its computed id. It returns null when the record is absent, and
     * otherwise a query row holding only the id field, not the full record.
     */
    public static DynamicObject getExistMeta(MetaType type, DynamicObject dataSource, String full_name) {
        Object id = getHashId(type, D.l(dataSource.getPkValue()), full_name);
        QFilter qFilter = new QFilter(FIELD_ID, "=", id);
        return QueryServiceHelper.queryOne(ENTITY_ISC_METADATA_SCHEMA, FIELD_ID, new QFilter[] {qFilter});
    }

    /**
     * Overwrites the record in memory from the connector's description and returns it; callers do
     * the save. Fields the description leaves empty are kept or cleared field by field, as the
     * steps below show.
     */
    private static DynamicObject generateSchema(DynamicObject dataSource, Map<String, Object> meta_info,
        DynamicObject object) {

        object.set(FIELD_MODIFIER, RequestContext.get().getUserId());
        object.set(FIELD_MODIFYTIME, Timestamp.valueOf(LocalDateTime.now()));
        // The connector's type wins when given, otherwise the record's own type is kept (see
        // getType).
        object.set(FIELD_TYPE, getType(meta_info, object));
        // number comes from the description's name, so a description without a name clears number.
        object.set(FIELD_NUMBER, meta_info.get(FIELD_NAME));
        // The display name is replaced only when a title is present, trimmed to 50 characters;
        // otherwise the previous name stays.
        if (meta_info.get("title") != null) {
            object.set(FIELD_NAME, new LocaleString(StringUtil.trim(meta_info.get("title"), 50)));
        }
        object.set(FIELD_GROUP, dataSource);
        object.set(FIELD_FULL_NAME, meta_info.get(FIELD_FULL_NAME));
        object.set(FIELD_TABLE_NAME, meta_info.get(FIELD_TABLE_NAME));
        // A remark is trimmed to 150 characters; when there is none, the old remark is kept.
        if (D.s(meta_info.get(FIELD_REMARK)) != null) {
            object.set(FIELD_REMARK, StringUtil.trim(D.s(meta_info.get(FIELD_REMARK)), 150));
        }
        // Both result_jst fields are written only when non-empty, so an empty value from the
        // connector keeps the earlier one.
        if (!StringUtil.isEmpty(D.s(meta_info.get(RESULT_JST)))) {
            object.set(RESULT_JST, meta_info.get(RESULT_JST));
        }
        if (!StringUtil.isEmpty(D.s(meta_info.get(RESULT_JST_TAG)))) {
            object.set(RESULT_JST_TAG, meta_info.get(RESULT_JST_TAG));
        }
        // A non-null error_stack in the description must be a Throwable, because of the cast
        // below. It makes the record F while the rest of the schema is still written.
        Object errorStack = meta_info.get("error_stack");
        if (errorStack != null) {
            object.set(FIELD_ERROR_STACK, errorStack.toString());
            object.set(FIELD_ERROR_STACK_TAG, StringUtil.toString((Throwable)errorStack));
            object.set(FIELD_STATE, "F");
        } else {
            // With no error, old error text is cleared and the state becomes S.
            object.set(FIELD_ERROR_STACK, null);
            object.set(FIELD_ERROR_STACK_TAG, null);
            object.set(FIELD_STATE, "S");
        }
        object.set(FIELD_STATUS, "A");
        object.set(FIELD_ENABLE, "1");

        // Setting is_init to true is what makes the batch detail pass skip this record later.
        object.set(FIELD_IS_INIT, Boolean.TRUE);
        // Each setter fills one kind of child entry from meta_info, in this fixed order.
        EntrySetter.PROPERTIES.init(object, meta_info);
        EntrySetter.CONSTS.init(object, meta_info);
        EntrySetter.FLEX.init(object, meta_info);
        EntrySetter.ACTIONS.init(object, meta_info);
        EntrySetter.EVENTS.init(object, meta_info);
        EntrySetter.PARAMS.init(object, meta_info);
        EntrySetter.RETURNS.init(object, meta_info);
        return object;
    }

    /**
     * Returns the description's type when its converted value is non-null; otherwise it returns
     * the type already stored on the record.
     */
    private static Object getType(Map<String, Object> meta_info, DynamicObject object) {
        Object type = D.s(meta_info.get(FIELD_TYPE));
        if (type == null) {
            type = object.get(FIELD_TYPE);
        }
        return type;
    }

    /**
     * Resolves the data source by number and the service record of type SERVICE or QUERY by full
     * name, checking each step with a message. It then calls the service on that same source's
     * connection.
     */
    public static Object callService(String dsNumber, String service, Map<String, Object> params, String proxy_user) {
        Assert.notNull(dsNumber, ResManager.loadKDString("数据源编码为空。", "MetaSchemaUtil_2", "isc-iscb-platform-core", new Object[0]));
        Assert.notNull(service, ResManager.loadKDString("服务名为空。", "MetaSchemaUtil_3", "isc-iscb-platform-core", new Object[0]));
        DataSource dataSource = DataSource.get(dsNumber);
        // Checked before getConfig so that an unknown number gives a readable message.
        Assert.notNull(dataSource, String.format(ResManager.loadKDString("不存在编码是（%s）的数据源", "MetaSchemaUtil_20", "isc-iscb-platform-core", new Object[0]), dsNumber));
        DynamicObject ds = dataSource.getConfig();
        DynamicObject meta = MetaDataSchema.get(ds.getLong(FIELD_ID), service, TYPE_SERVICE, TYPE_QUERY);
        Assert.notNull(meta, String.format(ResManager.loadKDString("找不到全名是（%s）的集成对象。", "MetaSchemaUtil_21", "isc-iscb-platform-core", new Object[0]), service));
        return callService(ds, meta, params, proxy_user);
    }

    /**
     * 按名义数据源查找服务元数据，在实际数据源的连接上调用该服务。
     */
    public static Object callService(String formalDataSourceNumber, String realDataSourceNumber, String service,
        Map<String, Object> params, String proxy_user) {
        Assert.notNull(formalDataSourceNumber, ResManager.loadKDString("名义数据源编码为空。", "MetaSchemaUtil_4", "isc-iscb-platform-core", new Object[0]));
        Assert.notNull(realDataSourceNumber, ResManager.loadKDString("实际数据源编码为空。", "MetaSchemaUtil_5", "isc-iscb-platform-core", new Object[0]));
        Assert.notNull(service, ResManager.loadKDString("服务名为空。", "MetaSchemaUtil_3", "isc-iscb-platform-core", new Object[0]));
        DynamicObject ds = DataSource.get(formalDataSourceNumber).getConfig();
        DynamicObject meta = MetaDataSchema.get(ds.getLong(FIELD_ID), service, TYPE_SERVICE, TYPE_QUERY);
        Assert.notNull(meta, String.format(ResManager.loadKDString("找不到全名是（%s）的集成对象。", "MetaSchemaUtil_21", "isc-iscb-platform-core", new Object[0]), service));
        DynamicObject redirect = DataSource.get(realDataSourceNumber).getConfig();
        return callService(redirect, meta, params, proxy_user);
    }

    /**
     * Calls the service with a license flag that depends on whether the service's resource is
     * licensed. The flag is popped before any results are read. A reader result is drained into a
     * list, and any other result is returned as is.
     */
    private static Object callService(DynamicObject dataSource, DynamicObject serviceMeta,
        Map<String, Object> params, String proxy_user) {
        Object result;
        ConnectionManager.pushResLicense(IscLicenseUtil.resHasLicense(serviceMeta));
        try {
            result = ServiceUtil
                .callService(ConnectionManager.getConnection(dataSource.getLong("dblink_id")), serviceMeta, params,
                    proxy_user);
        } finally {
            ConnectionManager.popResLicense();
        }
        if (result instanceof ObjectReader) {
            ObjectReader<?> reader = (ObjectReader<?>)result;
            // The starting capacity uses the reader's total count, clamped to 0 so that a negative
            // total cannot make ArrayList throw.
            List<Object> list = new ArrayList<>(Math.max(reader.getTotalCount(), 0));
            for (Object o = reader.read(); o != null; o = reader.read()) {
                list.add(o);
                // The check runs after each add, so a reader with exactly 10000 rows succeeds, and
                // the 10001st row throws.
                if (list.size() > 10000) {
                    throw new IscBizException(ResManager.loadKDString("返回结果数超过10000行。", "MetaSchemaUtil_6",
                                                       "isc-iscb-platform-core", new Object[0]));
                }
            }
            return list;
        } else {
            return result;
        }
    }

    /**
     * 获取/创建虚拟附件分录元数据
     */
    public static DynamicObject createVirtualFileListMeta(DynamicObject dataSource) {
        DynamicObject existMeta = getExistMeta(MetaType.ENTITY, dataSource, SPECIAL_BIZ_ENTITY_$FILE_LIST);
        if (existMeta == null) {
            // A one-entry map is passed through syncMetaBasic, which sends ENTITY to
            // syncCommonBasic. The loop runs once, and id is that placeholder's id.
            Map<String, MetaType> metas = new HashMap<>();
            metas.put(SPECIAL_BIZ_ENTITY_$FILE_LIST, MetaType.ENTITY);
            Object id = null;
            for (Map.Entry<String, MetaType> entry : metas.entrySet()) {
                id = syncMetaBasic(dataSource, entry);
            }

            DynamicObject meta = BusinessDataServiceHelper.loadSingle(id, ENTITY_ISC_METADATA_SCHEMA);

            // fastjson's toJSON turns each PropInfo bean into a JSONObject, which is a Map, and
            // the property entry setter reads that map.
            Map<String, Object> map1 = (Map<String, Object>)JSON.toJSON(new PropInfo(1, "srcAttachId", DATA_TYPE_STRING,
                        ResManager.loadKDString("源附件id", "MetaSchemaUtil_7", "isc-iscb-platform-core", new Object[0])));
            Map<String, Object> map2 = (Map<String, Object>)JSON.toJSON(new PropInfo(2, "tarAttachId", DATA_TYPE_STRING,
                        ResManager.loadKDString("目标附件id", "MetaSchemaUtil_8", "isc-iscb-platform-core", new Object[0])));
            Map<String, Object> map3 = (Map<String, Object>)JSON
                        .toJSON(new PropInfo(3, FIELD_NAME, DATA_TYPE_STRING,
                            ResManager.loadKDString("附件名称", "MetaSchemaUtil_9",
                                                        "isc-iscb-platform-core", new Object[0])));
            Map<String, Object> map4 = (Map<String, Object>)JSON
                        .toJSON(new PropInfo(4, FIELD_TYPE, DATA_TYPE_STRING,
                            ResManager.loadKDString("附件类型", "MetaSchemaUtil_10",
                                                        "isc-iscb-platform-core", new Object[0])));
            Map<String, Object> map5 = (Map<String, Object>)JSON.toJSON(new PropInfo(5, "bytes", "int",
                        ResManager.loadKDString("字节数", "MetaSchemaUtil_11", "isc-iscb-platform-core", new Object[0])));
            Map<String, Object> map6 = (Map<String, Object>)JSON
                        .toJSON(new PropInfo(6, "desc", DATA_TYPE_STRING,
                            ResManager.loadKDString("描述", "MetaSchemaUtil_12",
                                                        "isc-iscb-platform-core", new Object[0])));

            List<Map<String, Object>> properties = new ArrayList<>(Arrays.asList(map1, map2, map3, map4, map5, map6));

            Map<String, Object> meta_info = new HashMap<>();
            meta_info.put(ENTRIES_PROPERTIES, properties);
            meta_info.put(ENTRIES_ACTIONS, Collections.emptyList());
            meta_info.put(ENTRIES_EVENTS, Collections.emptyList());
            meta_info.put(FIELD_TYPE, "ENTITY");
            meta_info.put(FIELD_TITLE, ResManager.loadKDString("虚拟附件分录", "MetaSchemaUtil_13",
                                                                   "isc-iscb-platform-core", new Object[0]));
            meta_info.put(FIELD_NAME, SPECIAL_BIZ_ENTITY_$FILE_LIST);
            meta_info.put(FIELD_GROUP, dataSource);
            meta_info.put(FIELD_FULL_NAME, SPECIAL_BIZ_ENTITY_$FILE_LIST);
            meta_info.put(FIELD_REMARK, "ENTRIES");
            // Marks the record initialized with state S before it is saved. Its title is a
            // localized label, and its remark is ENTRIES.
            generateSchema(dataSource, meta_info, meta);
            SaveServiceHelper.save(new DynamicObject[] {meta});
            return meta;
        } else {
            // For an existing record, getExistMeta returned only the id, so the full record is
            // loaded, here from the cache.
            return BusinessDataServiceHelper.loadSingleFromCache(existMeta.get(FIELD_ID), ENTITY_ISC_METADATA_SCHEMA);
        }
    }

    /**
     * 获取目标业务系统的附件属性，要求两个业务系统都支持文件传输，否则返回空。
     */
    public static Map<String, Map<String, Object>> getAttachmentPropInfo(long srcMetaId, long tarMetaId) {
        DynamicObject src = BusinessDataServiceHelper.loadSingle(srcMetaId, ENTITY_ISC_METADATA_SCHEMA, FIELD_GROUP);
        DynamicObject tar = BusinessDataServiceHelper.loadSingle(tarMetaId, ENTITY_ISC_METADATA_SCHEMA, FIELD_GROUP);
        if (!supportsFileTransportation(src, tar)) {
            return Collections.emptyMap();
        }

        String type = getTargetType(tar.getLong(FIELD_GROUP_ID));

        // eas and k3cloud targets get the fixed $file_list.attachId entry. self and ierp targets
        // get their attachment properties from stored schema rows.
        if (SYSTEM_EAS.equals(type) || "k3cloud".equals(type)) {
            return getEASFilePropInfo();
        } else if (SYSTEM_SELF.equals(type) || SYSTEM_IERP.equals(type)) {
            return getIERPFilePropInfo(tarMetaId);
        } else {
            return Collections.emptyMap();
        }
    }

    /**
     * One entry keyed $file_list.attachId, with a string type and no data schema.
     */
    private static Map<String, Map<String, Object>> getEASFilePropInfo() {
        Map<String, Map<String, Object>> ret = new HashMap<>(2);
        Map<String, Object> map = new HashMap<>(8);
        String key = "$file_list.attachId";
        map.put(FIELD_PROP_NAME, key);
        map.put(FIELD_PROP_LABEL, ResManager.loadKDString("附件id", "MetaSchemaUtil_14", "isc-iscb-platform-core", new Object[0]));
        map.put(FIELD_DATA_TYPE, DATA_TYPE_STRING);
        map.put(FIELD_DATA_SCHEMA, null);
        ret.put(key, map);
        return ret;
    }

    /**
     * Reads the target record's stored properties whose data schema is bd_attachment or
     * bos_attachment. Each becomes an entry keyed by the property name plus .id with type long; a
     * property named files, for example, gives key files.id. No rows give an empty map.
     */
    private static Map<String, Map<String, Object>> getIERPFilePropInfo(long tarMetaId) {
        // 如果返回空，请确保目标对象已经同步！
        String sql =
                "SELECT p.fname, p.flabel, p.fdata_type, p.fdata_schema "
                    + "FROM t_isc_dataproperty p inner join t_isc_dataschema m on p.fid = m.fid "
                    + "where m.fid = ? and (p.fdata_schema = 'bd_attachment' or p.fdata_schema = 'bos_attachment')";

        return (Map<String, Map<String, Object>>)DB.query(DBRoute.of(DB_ROUTER_ISCB), sql,
            new Object[] {tarMetaId}, rs -> {
                Map<String, Map<String, Object>> ret = new HashMap<>(2);
                while (rs.next()) {
                    // Duplicate property names would collapse into one entry, with the later row
                    // winning.
                    String key = rs.getString(1) + ".id";
                    Map<String, Object> map = new HashMap<>(8);
                    map.put(FIELD_PROP_NAME, key);
                    map.put(FIELD_PROP_LABEL, rs.getString(2));
                    map.put(FIELD_DATA_TYPE, "long");
                    map.put(FIELD_DATA_SCHEMA, rs.getString(4));
                    ret.put(key, map);
                }
                return ret;
            });
    }

    /**
     * Joins the data source to its database link and returns the first row's database type. A
     * source with no matching link throws instead of returning null.
     */
    private static String getTargetType(long dataSourceId) {
        String sql = "SELECT l.fdatabase_type FROM T_ISC_DATABASE_LINK l inner join T_ISC_DATASOURCE d on l.fid = d.fdblink WHERE d.FID = ?";
        return (String)DB.query(DBRoute.of(DB_ROUTER_ISCB), sql, new Object[] {dataSourceId}, resultSet -> {
            if (resultSet.next()) {
                return resultSet.getString(1);
            } else {
                throw new IscBizException(ResManager.loadKDString("未找到连接类型，请确保连接类型配置正确。",
                                                                              "MetaSchemaUtil_15",
                                                                              "isc-iscb-platform-core", new Object[0]));
            }
        });
    }

    /**
     * 判断两个业务系统是否都支持文件传输。通过连接工厂的supportsAttachment来判定。
     */
    private static boolean supportsFileTransportation(DynamicObject src, DynamicObject tar) {
        ConnectionManager.pushResLicense(true);
        try (ConnectionWrapper srcCn = ConnectionUtil.getConnectionByMeta(src);
                ConnectionWrapper tarCn = ConnectionUtil.getConnectionByMeta(tar)) {
            return srcCn.getFactory().supportsAttachment(srcCn) && tarCn.getFactory().supportsAttachment(tarCn);
        } catch (Exception e) {
            // Any exception, including one from opening a connection, is passed to D.e, and the
            // result is thrown.
            throw D.e(e);
        } finally {
            ConnectionManager.popResLicense();
        }
    }
}
