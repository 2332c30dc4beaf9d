/*
 * Converts the business objects affected by an operation into event records for each bound
 * trigger, stores them in the ISCB database and pushes them to the queue. saveBillData can split
 * the objects into chunks, with the chunk size read per tenant, and then runs every trigger on
 * each chunk. For each trigger, innerSaveBillData builds one map per row, adds attachment and
 * event fields to it, and saves the rows either as one combined record or as one record per row. A
 * failing trigger is logged and stored as an error record, and the remaining triggers still run.
 * Rows that a trigger's filters exclude are reported as ignored, according to the trigger's logger
 * level.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.SystemPropertyUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.self.triggerhandler.LoggerLevelEnum;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.connector.EventBindingCache;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.connector.EventData;
import kd.isc.iscb.util.data.ArrayUtils;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

public class RegisterOpActionQueueX {
    private static final Log LOGGER = LogFactory.getLog(RegisterOpActionQueueX.class);


    /**
     * A batch size of zero or less sends all objects through in one call. Otherwise
     * ArrayUtils.split breaks the array into lists capped at that size, and each list goes through
     * every trigger on its own.
     */
    static void saveBillData(String entityKey, String operationKey, DynamicObject[] objects, List<EventBindingCache.EventArgs> triggers) throws SQLException {
        int batchPusherSize = getBatchSize();
        if (batchPusherSize <= 0) {
            innerSaveBillData(entityKey, operationKey, objects, triggers);
        } else {
            List<List<DynamicObject>> split = ArrayUtils.split(objects, batchPusherSize);
            for (List<DynamicObject> dynamicObjects : split) {
                innerSaveBillData(entityKey, operationKey, dynamicObjects.toArray(new DynamicObject[0]), triggers);
            }
        }
    }

    public static int getBatchSize() {
        // The value comes from the tenant-level property ISC_BATCH_PUSHER_SIZE for the tenant of
        // the current request context.
        int batchPusherSize = D.i(SystemPropertyUtils.getProptyByTenant("ISC_BATCH_PUSHER_SIZE", RequestContext.get().getTenantId()));
        return batchPusherSize;
    }

    /**
     * Each trigger has its own try block, so an exception for one trigger is turned into an error
     * record and does not stop the triggers after it.
     */
    private static void innerSaveBillData(String entityKey, String operationKey, DynamicObject[] objects, List<EventBindingCache.EventArgs> triggers) throws SQLException {
        for (EventBindingCache.EventArgs args : triggers) {
            try {
                Map<String, Object> requires = getRequiredFields(args);
                List<Map<String, Object>> batch = new ArrayList<>(objects.length);
                boolean isDeleteEvent = operationKey.toUpperCase(Locale.ENGLISH).startsWith("DELETE");
                // Delete events skip #FILTERS. The filtered path re-reads rows from the database
                // by id, while the delete path builds its rows from the objects passed in.
                boolean noFilter = !requires.containsKey("#FILTERS") || isDeleteEvent;
                if (noFilter) {
                    dynamicObjectsToJson(batch, objects, requires, entityKey, operationKey);
                } else {
                    dynamicObjectsToJsonWithFilters(args, batch, objects, requires, entityKey, operationKey);
                }
                appendAttachmentInfo(entityKey, operationKey, requires, batch);
                // The filter flag is passed as true only when this class applied the trigger's
                // filters, and it marks each row with #FILTER_IGNORE.
                appendEventInfo(batch, operationKey, !noFilter);
                saveEventData(entityKey, operationKey, args, batch);
            } catch (Exception e) {
                LOGGER.warn(String.format("批量数据推送失败，实体：%s，操作：%s，触发方案id：%s，类型：%s，数据条数：%d，ID列表: [%s]", entityKey, operationKey, args.getTriggerId(),
                        args.getTriggerType(), objects.length, getPkIds(objects)), e);
                // The error record carries empty data. Only the object count and the exception
                // text describe what was lost.
                saveBatchError(entityKey, operationKey, args, Collections.emptyList(), objects.length, StringUtil.toString(e));
            }
        }
    }

    private static void dynamicObjectsToJsonWithFilters(EventBindingCache.EventArgs args, List<Map<String, Object>> batch, DynamicObject[] objects, Map<String, Object> requires, String entityKey, String operationKey) throws SQLException {
        List<Object> idList = new ArrayList<>(objects.length);
        for (DynamicObject object : objects) {
            Object id = object.getPkValue();
            idList.add(id);
        }
        // The trigger's filter definitions are parsed into QFilters, and an extra "id in" filter
        // limits the read to this chunk. Rows that fail the trigger's filters are therefore
        // missing from the result.
        List<Map<String, Object>> filterSharding = (List<Map<String, Object>>) requires.get("#FILTERS");
        QFilter[] filters = RetrieveData.parseFilter(entityKey, filterSharding);
        QFilter[] qFilters = Arrays.copyOf(filters, filters.length + 1);
        qFilters[qFilters.length - 1] = new QFilter("id", "in", idList);
        Map<String, Map<String, Object>> read = DynamicObjectReader.read(entityKey, requires, qFilters);
        batch.addAll(read.values());
        // The ids missing from the read result are the objects that the filters excluded.
        saveIgnoreLog(args, requires, entityKey, operationKey, idList, read);
    }

    private static void saveIgnoreLog(EventBindingCache.EventArgs args, Map<String, Object> requires, String entityKey, String operationKey, List<Object> idList, Map<String, Map<String, Object>> read) throws SQLException {
        List<Object> ignores = new ArrayList<>(idList.size() - read.size());
        for (Object pk : idList) {
            // The result map is keyed by the id as a string, so each primary key is converted with
            // D.s before the lookup.
            if (!read.containsKey(D.s(pk))) {
                ignores.add(pk);
            }
        }
        if (!ignores.isEmpty()) {
            LoggerLevelEnum loggerLevel = parseLoggerLevel(requires);

            int size = ignores.size();
            if (loggerLevel == LoggerLevelEnum.WARN) {
                try (Connection cn = TX.getConnection("ISCB", false)) {
                    String fakeId;
                    // A single ignored object uses its own id as the record id. Several ignored
                    // objects share one record: for example, 3 ignored ids produce BATCH_IGNORE_3_
                    // followed by a hash of a random UUID, and the data holds all the ids as JSON.
                    if (size == 1) {
                        fakeId = D.s(ignores.get(0));
                    } else {
                        fakeId = "BATCH_IGNORE_" + size + "_" + Hash.mur24(UUID.randomUUID());
                    }
                    EventData eventDataType = new EventData(args, entityKey, operationKey,
                            fakeId, "N",
                            Json.toString(ignores, true),
                            ResManager.loadKDString("单据不满足事件监听配置的过滤条件", "RegisterOpActionQueueX_0", "isc-iscb-platform-core", new Object[0]));
                    EventBindingUtil.saveEventArgs(cn, eventDataType);
                    cn.commit();
                }
            } else if (loggerLevel == LoggerLevelEnum.INFO){
                // 表中不记录,根据info级别记录
                LOGGER.error("集成云事件触发过滤忽略" +size+ "条，id列表是："+Json.toString(ignores, true)+",其中忽略的方案类型是："+ EventBindingUtil.TriggerType.get(args.getTriggerType())
                        +",忽略的方案id是："+args.getTriggerId());
            }
        }
    }

    /**
     * Builds the comma-separated id list for the warning message. It stops after the id at index
     * 100, which is 101 ids, and then appends "...".
     */
    private static String getPkIds(DynamicObject[] objects) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < objects.length; i++) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            DynamicObject o = objects[i];
            sb.append(o.getPkValue());
            if (i >= 100) {
                sb.append("...");
                break;
            }
        }
        return sb.toString();
    }

    /**
     * Delete rows come from the objects passed in, limited to the required fields. With no
     * required fields, the objects are reloaded with all their fields. Otherwise only the required
     * fields are read by id.
     */
    private static void dynamicObjectsToJson(List<Map<String, Object>> batch, DynamicObject[] objects, Map<String, Object> requires, String entityKey, String operationKey) {
        if (operationKey.toUpperCase(Locale.ENGLISH).startsWith("DELETE")) {
            objectsToListForDeleteAction(objects, requires, batch);
        } else if (CollectionUtils.isEmpty(requires)) {
            objectsToListWithAllFields(entityKey, objects, batch);
        } else {
            objectsToListWithRequiredFields(entityKey, objects, requires, batch);
        }
    }


    /**
     * Both #UESR_ID and #USER_ID get the current user id, and every row gets the operation key and
     * user name from the request context.
     */
    private static void appendEventInfo(List<Map<String, Object>> batch, String operationKey, boolean isClientFilter) {
        RequestContext ctx = RequestContext.get();
        for (Map<String, Object> src : batch) {
            src.put("#EVENT", operationKey);
            src.put("#UESR_ID", ctx.getCurrUserId());
            src.put("#USER_ID", ctx.getCurrUserId());
            src.put("#USER_NAME", ctx.getUserName());
            if (isClientFilter) {
                src.put("#FILTER_IGNORE", true);
            }
        }
    }

    private static Map<String, Object> getRequiredFields(EventBindingCache.EventArgs args) {
        Map<String, Object> requires = args.getRequiredFields();
        if (CollectionUtils.isEmpty(requires)) {
            return requires;
        }
        // When the trigger's required fields are present but lack "id", a copy is made with id set
        // to 1. The trigger's own map is left unchanged, and every row map carries the id that
        // saveRowByRow and appendAttachmentInfo read.
        if (!requires.containsKey("id")) {
            Map<String, Object> dup = new HashMap<>(requires.size() + 1);
            dup.put("id", 1);
            dup.putAll(requires);
            requires = dup;
        }
        return requires;
    }


    public static LoggerLevelEnum parseLoggerLevel(Map<String, Object> requires) {
        Object loggerLevel = requires.get("#FILTER_LOGGER_LEVEL");
        // A missing level defaults to WARN. An unknown name makes valueOf throw
        // IllegalArgumentException, which innerSaveBillData catches and records as an error for
        // that trigger.
        if (loggerLevel == null) {
            return LoggerLevelEnum.WARN;
        }
        return LoggerLevelEnum.valueOf(D.s(loggerLevel));
    }

    /**
     * Reads only the required fields for all ids in one call and appends the rows it returns.
     */
    private static void objectsToListWithRequiredFields(String entityKey, DynamicObject[] objects, Map<String, Object> requires, List<Map<String, Object>> batch) {
        List<Object> idList = new ArrayList<>(objects.length);
        for (int i = 0; i < objects.length; i++) {
            Object id = objects[i].getPkValue();
            idList.add(id);
        }
        batch.addAll(DynamicObjectReader.read(entityKey, idList, requires));
    }

    private static void objectsToListWithAllFields(String entityKey, DynamicObject[] objects, List<Map<String, Object>> batch) {
        MainEntityType entity = EntityMetadataCache.getDataEntityType(entityKey);
        Object[] pkArray = new Object[objects.length];
        // Tracks which passed-in objects the load does not return. Ids the load finds are removed,
        // and the leftovers are converted from the in-memory objects, so every input still yields
        // a row.
        Map<Object, DynamicObject> unloadedById = new HashMap<>(objects.length);
        for (int i = 0; i < objects.length; i++) {
            Object id = objects[i].getPkValue();
            pkArray[i] = id;
            unloadedById.put(id, objects[i]);
        }
        for (DynamicObject bo : BusinessDataServiceHelper.load(pkArray, entity)) {
            unloadedById.remove(bo.getPkValue());
            batch.add(DynamicObjectUtil.object2Map(bo));
        }
        for (DynamicObject bo : unloadedById.values()) {
            batch.add(DynamicObjectUtil.object2Map(bo));
        }
    }

    private static void objectsToListForDeleteAction(DynamicObject[] objects, Map<String, Object> requires, List<Map<String, Object>> batch) {
        for (DynamicObject bo : objects) {
            batch.add(DynamicObjectUtil.object2Map(bo, requires));
        }
    }

    private static void saveEventData(String entityKey, String operationKey, EventBindingCache.EventArgs args, List<Map<String, Object>> batch) throws SQLException {
        // All rows for one trigger share one connection and are committed once, after they have
        // all been written.
        try (Connection cn = TX.getConnection("ISCB", false)) {
            // A combined record is written only when there are at least two rows and the trigger
            // type is not APITrigger. A single row, or any row of an API trigger, is stored and
            // pushed on its own.
            if (batch.size() > 1 && !isApiTrigger(args)) {
                saveBatch(cn, entityKey, operationKey, args, batch);
            } else {
                saveRowByRow(cn, entityKey, operationKey, args, batch);
            }
            cn.commit();
        }
    }

    private static void saveRowByRow(Connection cn, String entityKey, String operationKey, EventBindingCache.EventArgs args, List<Map<String, Object>> batch) {
        for (Map<String, Object> row : batch) {
            String data = Json.toString(row);
            String boid = D.s(row.get("id"));
            String eventId = EventBindingUtil.saveEventArgs(cn, entityKey, operationKey, boid, args.getIscHub(), args.getTriggerType(), args.getTriggerId(), data, null);
            // The data is pushed only after its record is saved, together with the event id
            // returned by the save.
            RegisterOpActionQueue.pushData(args, data, eventId);
        }
    }

    private static void saveBatchError(String entityKey, String operationKey, EventBindingCache.EventArgs args, List<Map<String, Object>> batch, int batchSize, String error) throws SQLException {
        try (Connection cn = TX.getConnection("ISCB", false)) {
            String data = Json.toString(batch);
            // The id uses the count of passed-in objects, because the batch here is empty. For
            // example, 200 objects give BATCH_200_ followed by a hash.
            String fakeId = "BATCH_" + batchSize + "_" + Hash.mur24(UUID.randomUUID());
            EventBindingUtil.saveEventArgs(cn, entityKey, operationKey, fakeId, args.getIscHub(), args.getTriggerType(), args.getTriggerId(), data, error);
            cn.commit();
        }
    }

    private static void saveBatch(Connection cn, String entityKey, String operationKey, EventBindingCache.EventArgs args, List<Map<String, Object>> batch) {
        String data = Json.toString(batch);
        // The id encodes the row count, for example BATCH_40_ followed by a hash of a random UUID
        // for 40 rows. The whole list is stored as one JSON record and pushed once.
        String fakeId = "BATCH_" + batch.size() + "_" + Hash.mur24(UUID.randomUUID());
        String eventId = EventBindingUtil.saveEventArgs(cn, entityKey, operationKey, fakeId, args.getIscHub(), args.getTriggerType(), args.getTriggerId(), data, null);
        RegisterOpActionQueue.pushData(args, data, eventId);
    }

    private static boolean isApiTrigger(EventBindingCache.EventArgs args) {
        String apiTrigger = EventBindingUtil.TriggerType.APITrigger.toString();
        return apiTrigger.equals(args.getTriggerType());
    }

    private static void appendAttachmentInfo(String entityKey, String operationKey, Map<String, Object> requires, List<Map<String, Object>> batch) {
        // Attachments are added only when the trigger's required fields include
        // $supports_file_copy. Each row's id is used to look up its attachment list, which is
        // stored under $file_list.
        if (requires.containsKey("$supports_file_copy")) {
            for (Map<String, Object> src : batch) {
                Object pkValue = src.get("id");
                List<Map<String, Object>> attachmentList = AttachmentUtil.getAttachmentList(entityKey, pkValue);
                src.put("$file_list", attachmentList);
            }
        }
    }

}
