/*
 * Records business-document operations as integration events and hands them to a push mechanism.
 * execute looks up the event triggers bound to the entity and operation, and with none it only
 * logs. Otherwise tenant system properties decide whether the objects go to DataPusherJob, to the
 * batch saver or to the per-record saver here. The per-record saver builds a JSON payload per
 * object and trigger, stores it as a queue row, commits, and publishes it in MQ mode. In polling
 * mode the PushDataJobHandler job is woken after saving instead.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.id.IDService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.self.triggerhandler.LoggerLevelEnum;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.connector.EventBindingCache;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.connector.EventData;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

public class RegisterOpActionQueue {

    private static Log logger = LogFactory.getLog(RegisterOpActionQueue.class);

    /**
     * The property name is the tenant id followed by _ISC_JOB_PUSHER_ENABLED. An unset property
     * counts as enabled, and any value other than exactly "true" disables it.
     */
    public static boolean useIscJobPusher() {
        String key = RequestContext.get().getTenantId() + "_ISC_JOB_PUSHER_ENABLED";
        String enabled = System.getProperty(key, "true");
        return "true".equals(enabled);
    }

    /**
     * Initializes the listener cache for the current context on first use. Then returns the
     * triggers for the account, entity and operation, or an empty list when there are none.
     */
    public static List<EventBindingCache.EventArgs> findTriggers(String entityKey, String operationKey) {
        RequestContext rc = RequestContext.get();
        if (!CacheManager.isInitialized(rc)) {
            IscBizListener.init();
        }
        List<EventBindingCache.EventArgs> triggers = EventBindingCache.find(rc.getAccountId(), entityKey, operationKey);
        return triggers != null ? triggers : Collections.<EventBindingCache.EventArgs>emptyList();
    }

    /**
     * Unlike the job pusher switch, this one is off unless the tenant's _ISC_BATCH_PUSHER_ENABLED
     * property is exactly "true".
     */
    public static boolean useBatchPusher() {
        String key = RequestContext.get().getTenantId() + "_ISC_BATCH_PUSHER_ENABLED";
        String batch = System.getProperty(key);
        return "true".equals(batch);
    }

    /**
     * Generates a fresh job id and treats the operation as a delete only when its key equals
     * "delete", case ignored.
     */
    public static void execute(String entityKey, String operationKey, DynamicObject[] objects) {
        execute(entityKey, operationKey, objects, IDService.get().genLongId(), "delete".equalsIgnoreCase(operationKey));
    }

    public static void execute(String entityKey, String operationKey, DynamicObject[] objects, long jobId,
            boolean isDelete) {
        // pkIds starts as an empty string so the failure log can still print it when getPkIds
        // itself throws.
        String pkIds = "";
        try {
            pkIds = getPkIds(objects);
            String info = String.format(ResManager.loadKDString("实体编码：%1$s，操作： %2$s, ID[%3$s]",
                "RegisterOpActionQueue_2", "isc-iscb-platform-core", new Object[0]), entityKey, operationKey,
                    pkIds);
            // With no triggers this returns before a pusher is chosen, so no row or message is
            // produced for an unbound operation.
            List<EventBindingCache.EventArgs> triggers = findTriggers(entityKey, operationKey);
            if (triggers.isEmpty()) {
                logger.info("isc_event_log: 没有匹配的事件触发方案，数据将被忽略。" + info);
                return;
            }
            if (useIscJobPusher()) {
                DataPusherJob.submit(jobId, entityKey, operationKey, objects, triggers, isDelete);
            } else {
                byPushDataJobHandler(entityKey, operationKey, objects, triggers);
            }
            logger.info("isc_event_log: 事件推送完成。" + info);
        } catch (Exception e) {
            // The failure is logged with the entity and ids and then rethrown through D.e, so it
            // reaches the caller.
            logger.warn("isc_event_log: 单据" + entityKey + "事件推送异常，ID[" + pkIds + "]，原因：" + e.getMessage(), e);
            throw D.e(e);
        }

    }

    /**
     * Saving comes first so that the woken job finds the rows. In MQ mode no wake-up is sent; the
     * per-record saver publishes each row itself.
     */
    private static void byPushDataJobHandler(String entityKey, String operationKey, DynamicObject[] objects,
            List<EventBindingCache.EventArgs> triggers) throws SQLException, Exception {
        if (useBatchPusher()) {
            RegisterOpActionQueueX.saveBillData(entityKey, operationKey, objects, triggers);
        } else {
            saveBillData(entityKey, operationKey, objects, triggers);
        }
        if (!PushDataJobHandler.isMQType()) {
            PushDataJobHandler.dataArrived();
        }
    }

    /**
     * Lists at most 101 ids for logging: with 150 objects, the ids at indexes 0 to 100 are
     * written, followed by "...".
     */
    private static String getPkIds(DynamicObject[] objects) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < objects.length; i++) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(objects[i].getPkValue());
            if (i >= 100) {
                sb.append("...");
                break;
            }
        }
        return sb.toString();
    }

    /**
     * Runs each object through every trigger in turn. The object returned for one trigger is the
     * one passed to the next, so a reload done for one trigger carries over to the rest.
     */
    @SuppressWarnings("squid:S1181")
    private static void saveBillData(String entityKey, String operationKey, DynamicObject[] objects,
            List<EventBindingCache.EventArgs> triggers) throws Exception {
        for (DynamicObject bo : objects) {
            for (EventBindingCache.EventArgs args : triggers) {
                bo = saveBillData(bo, entityKey, operationKey, args);
            }
        }
    }

    /**
     * Builds the payload for one object and trigger, then stores it as a queue row. Any failure
     * while building is caught and stored as the row's error text with null data, so a row is
     * still written. Only objects that fail the trigger's filters return before saving.
     */
    @SuppressWarnings("squid:S1181")
    private static DynamicObject saveBillData(DynamicObject bo, String entityKey, String operationKey,
            EventBindingCache.EventArgs args) throws Exception {
        String data = null;
        String error = null;
        Object pkValue = bo.getPkValue();
        Map<String, Object> requires = args.getRequiredFields();
        String entity = bo.getDynamicObjectType().getName();
        try {
            List<Map<String, Object>> filters = (List<Map<String, Object>>) requires.get("#FILTERS");
            // Delete is matched by prefix here, so "deleteentry" also counts, unlike the exact
            // match in the three-argument execute.
            boolean isDeleteEvent = operationKey.toUpperCase(Locale.ENGLISH).startsWith("DELETE");
            //删除操作或者没有过滤条件
            if (filters == null || filters.isEmpty() || isDeleteEvent) {
                // For deletes nothing is re-read; the fields come from the object passed in.
                Map<String, Object> src = Collections.emptyMap();
                if (!isDeleteEvent) {
                    if (!CollectionUtils.isEmpty(requires)) {
                        // Reads only the required fields by primary key. An empty result falls
                        // back to the in-memory object further down.
                        src = DynamicObjectReader.read(entity, pkValue, requires);
                        if (src.isEmpty()) {
                            logger.warn("根据主键查询到的单据为null，将保留原有单据。单据信息是："
                                    + entity + "，" + pkValue + "");
                        }
                    } else {
                        // With no required fields the full object is reloaded and replaces bo,
                        // which is then returned to the calling loop.
                        bo = BusinessDataServiceHelper.loadSingle(pkValue, EntityMetadataCache.getDataEntityType(entity));
                    }
                }
                if (src.isEmpty()) {
                    src = DynamicObjectUtil.object2Map(bo, requires);
                }
                addAdditional(src, operationKey, pkValue, requires, entity);
                data = Json.toString(src);
            } else {
                //按过滤条件加主键查询单据
                QFilter[] baseFilters = RetrieveData.parseFilter(entityKey, filters);
                QFilter[] qFilters = Arrays.copyOf(baseFilters,
                        baseFilters.length + 1);
                qFilters[qFilters.length - 1] = new QFilter("id", "=", pkValue);

                Map<String, Map<String, Object>> rows = DynamicObjectReader.read(entity, requires, qFilters);
                String boid = pkValue.toString();
                if (rows.isEmpty()) {
                    // 单据不满足事件设置的过滤条件
                    loggerIgnore(entityKey, operationKey, args, requires, boid);
                    //当前数据直接忽略
                    return bo;
                }
                Map<String, Object> src = rows.get(boid);
                // Only payloads that passed the trigger's filters carry #FILTER_IGNORE set to
                // true.
                src.put("#FILTER_IGNORE", Boolean.TRUE);
                addAdditional(src, operationKey, pkValue, requires, entity);
                data = Json.toString(src);
            }
        } catch (Throwable e) {
            error = StringUtil.toString(e);
        }
        // The row is committed before publishing, so in MQ mode the published id belongs to a
        // stored row.
        try (Connection cn = TX.getConnection("ISCB", false);) {
            String id = EventBindingUtil.saveEventArgs(cn, entityKey, operationKey, pkValue.toString(), args.getIscHub(),
                    args.getTriggerType(), args.getTriggerId(), data, error);
            //手动提交
            cn.commit();
            // 集成云事件触发数据推送到MQ
            pushData(args, data, id);
        } 
        return bo;
    }

    /**
     * What happens to a filtered-out object depends on the level parsed from the required fields.
     * WARN stores a committed row in state N with the reason text. INFO writes an error-level log
     * line naming the trigger type and id. Any other level does nothing.
     */
    private static void loggerIgnore(String entityKey, String operationKey, EventBindingCache.EventArgs args,
            Map<String, Object> requires, String boid) throws SQLException {
        // 根据设置打印对应的日志
        LoggerLevelEnum loggerLevel = RegisterOpActionQueueX.parseLoggerLevel(requires);
        if (loggerLevel == LoggerLevelEnum.WARN) {
            try (Connection cn = TX.getConnection("ISCB", false);) {
                EventData eventData = new EventData(args, entityKey, operationKey, boid, "N", boid,
                        ResManager.loadKDString("单据不满足事件监听配置的过滤条件",
                            "RegisterOpActionQueueX_0", "isc-iscb-platform-core", new Object[0]));
                EventBindingUtil.saveEventArgs(cn, eventData);
                //手动提交
                cn.commit();
            }
        } else if (loggerLevel == LoggerLevelEnum.INFO) {
            logger.error("集成云事件触发过滤忽略" + boid + ",其中忽略的方案类型是："
                    + EventBindingUtil.TriggerType.get(args.getTriggerType()) + ",忽略的方案id是："
                    + args.getTriggerId());
        }
    }

    /**
     * Attachments are added only when the trigger asks for file copy and the payload has no
     * $file_list yet. The operation key and the current user are always written, with the user id
     * stored under both #UESR_ID and #USER_ID.
     */
    public static void addAdditional(Map<String, Object> src, String operationKey, Object pkValue,
            Map<String, Object> requires, String entity) {
        if (!src.containsKey("$file_list") && !CollectionUtils.isEmpty(requires) && requires.containsKey("$supports_file_copy")) {
            List<Map<String, Object>> attachmentList = AttachmentUtil.getAttachmentList(entity, pkValue);
            src.put("$file_list", attachmentList);
        }
        src.put("#EVENT", operationKey);
        RequestContext ctx = RequestContext.get();
        src.put("#UESR_ID", ctx.getCurrUserId());
        src.put("#USER_ID", ctx.getCurrUserId());
        src.put("#USER_NAME", ctx.getUserName());
    }

    /**
     * In polling mode nothing is sent here; the row waits for the scheduled job.
     */
    static void pushData(EventBindingCache.EventArgs args, String data, String id) {
        if (PushDataJobHandler.isMQType()) {
            PushDataJobHandler.pushMQ(id, args, data);
        }
    }

}
