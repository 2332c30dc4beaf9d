/*
 * Builds, updates and resets rows of the isc_res_evt_log entity, which record Hub events. create
 * fills a new object with a fresh id, the event's schema, action, trigger, JSON data and chain
 * fields taken from an EventLogExtendInfo, and returns it without saving. update stamps the state
 * and error fields and then saves the object. resetFailedLog moves a failed row back to retry
 * through direct SQL. getExtendInfo reads one event's chain fields, and createOrUpdateExtendInfo
 * derives the chain fields for the next event from them.
 */
package kd.isc.iscb.platform.core.connector.ischub.eventlog;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.id.IDService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

@SuppressWarnings("all")
public class IscEventLog {

    // 表单标识
    public static final String ISC_RES_EVT_LOG = "isc_res_evt_log";

    // 主模型schema信息：类型、ID...

    // 事件模型类型，我们的事件模型，包含所有交互数据类型，每种类型由唯一标识
    public static final String EVT_SCHEMA_TYPE = "evt_schema_type";

    // 事件模型ID，如若干数据集成模型中的一种，其主键ID 或 者 元数据ID
    public static final String EVT_SCHEMA_ID = "evt_schema_id";

    // 事件动作
    public static final String ACTION = "action";

    // 主模型触发信息：类型，触发源等

    // 触发源类型：如常规触发器、接口调用...
    public static final String TRIGGER_TYPE = "trigger_type";

    // 触发源：如触发器ID,接口集成ID
    public static final String TRIGGER = "trigger";

    // 事件数据标签，我们的事件模型，已知数据集有值，未知时为空
    public static final String DATA_TAG = "data_tag";

    // 事件数据,其内容符合事件模型规定
    public static final String DATA = "data";

    // 创建时间
    public static final String CREATE_TIME = "create_time";

    // 修改时间，记录任何一次状态更新的时间点
    public static final String MODIFIED_TIME = "modified_time";

    // 事件状态
    public static final String STATE = "state";

    // 源数据类型
    public static final String SRC_DATA_TYPE = "src_data_type";

    // 源数据id
    public static final String SRC_DATA_ID = "src_data_id";

    // 调用链根对象ID
    public static final String ROOT_ID = "root_id";

    // 前序事件ID
    public static final String PRIOR_ID = "prior_id";

    // 调用链剩余长度 Time To Live
    public static final String TTL = "ttl";

    // 错误信息
    public static final String ERROR = "error";

    // 错误信息标签
    public static final String ERROR_TAG = "error_tag";

    // 扩展字段名
    public static final String EVENT_EXT_INFO = "$event_ext_info";

    /**
     * Primary key field; it is also read back as the log's own id in the chain info.
     */
    public static final String ID = "id";

    /**
     * Records whether the resource license check passed when the log was written.
     */
    public static final String HAS_LICENSE = "has_license";

    private IscEventLog() {
    }

    public static DynamicObject create(String evtSchemaType, long evtSchemaId, String action, String triggerType, long triggerId,
                                       Map<String, Object> data, EventLogExtendInfo extendInfo) {
        DynamicObject eventLog = BusinessDataServiceHelper.newDynamicObject(ISC_RES_EVT_LOG);
        // The id must be set before setExtendInfo runs, because that method may copy it into
        // ROOT_ID.
        eventLog.set(ID, IDService.get().genLongId());
        eventLog.set(EVT_SCHEMA_TYPE, evtSchemaType);
        eventLog.set(EVT_SCHEMA_ID, evtSchemaId);
        eventLog.set(ACTION, action);
        eventLog.set(TRIGGER_TYPE, triggerType);
        eventLog.set(TRIGGER, triggerId);
        setData(data, eventLog);
        setExtendInfo(extendInfo, eventLog);
        eventLog.set(CREATE_TIME, new Timestamp(System.currentTimeMillis()));
        eventLog.set(MODIFIED_TIME, new Timestamp(System.currentTimeMillis()));
        // New logs start in state "C"; resetFailedLog later turns state "F" into "R".
        eventLog.set(STATE, "C");
        return eventLog;
    }

    private static void setData(Map<String, Object> data, DynamicObject eventLog) {
        String dataStr = Json.toString(data);
        // Long payloads go to DATA_TAG and short ones to DATA: a 600-character JSON string lands
        // in DATA_TAG, while a 500-character one stays in DATA.
        if (dataStr.length() > 500) {
            eventLog.set(DATA_TAG, dataStr);
        } else {
            eventLog.set(DATA, dataStr);
        }
    }

    private static void setExtendInfo(EventLogExtendInfo extendInfo, DynamicObject eventLog) {
        if (extendInfo != null) {
            eventLog.set(SRC_DATA_TYPE, extendInfo.getSrcDataType());
            eventLog.set(SRC_DATA_ID, extendInfo.getSrcDataId());
            // A zero root id marks the start of a chain, so this log's own id becomes the root
            // that every later hop inherits.
            long rootId = extendInfo.getRootId() > 0 ? extendInfo.getRootId() : eventLog.getLong("id");
            eventLog.set(ROOT_ID, rootId);
            eventLog.set(PRIOR_ID, extendInfo.getPriorId());
            eventLog.set(TTL, extendInfo.getTtl());
            // The license flag is taken from the check made at write time, not from extendInfo.
            eventLog.set(HAS_LICENSE, ConnectionManager.hasResLicense());
        }
    }

    public static EventLogExtendInfo getExtendInfo(DynamicObject eventLog) {
        String srcDataType = D.s(eventLog.get(SRC_DATA_TYPE));
        long srcDataId = D.l(eventLog.get(SRC_DATA_ID));
        long rootId = D.l(eventLog.get(ROOT_ID));
        long priorId = D.l(eventLog.get(PRIOR_ID));
        long myId = D.l(eventLog.get(ID));
        boolean hasLicense = D.x(eventLog.get(HAS_LICENSE));
        int ttl = D.i(eventLog.get(TTL));
        // When both fields are zero, the log is treated as carrying no chain info. A nonzero root
        // with ttl 0 would instead reach the constructor and be rejected there.
        if (rootId == 0 && ttl == 0) {
            return null;
        }
        return new EventLogExtendInfo(srcDataType, srcDataId, myId, rootId, priorId, ttl, hasLicense);
    }

    public static void update(DynamicObject iscEventLog, String state, String error, String errorTag) {
        iscEventLog.set(IscEventLog.MODIFIED_TIME, new Timestamp(System.currentTimeMillis()));
        iscEventLog.set(IscEventLog.STATE, state);
        iscEventLog.set(IscEventLog.ERROR, error);
        iscEventLog.set(IscEventLog.ERROR_TAG, errorTag);
        SaveServiceHelper.save(new DynamicObject[]{iscEventLog});
    }

    /**
     * Returns true only if a row with this id exists and is in state "F"; for any other id or
     * state nothing is updated and the result is false.
     */
    public static boolean resetFailedLog(long id) {
        long now = System.currentTimeMillis();
        String sql = "UPDATE t_isc_res_evt_log SET fstate='R',fmodified_time=? WHERE fstate='F' and fid = ?";
        List<Object> params = Arrays.<Object>asList(new Timestamp(now), id);
        List<Integer> types = Arrays.asList(Types.TIMESTAMP, Types.BIGINT);
        return executeSql(sql, params, types);
    }

    private static boolean executeSql(String sql, List<Object> params, List<Integer> types) {
        // The connection is closed in the finally block, so it is released even if the update
        // throws.
        Connection cn = TX.getConnection("ISCB", false);
        try {
            int affected = DbUtil.executeUpdate(cn, sql, params, types);
            return affected >= 1;
        } finally {
            DbUtil.close(cn, true);
        }
    }

    /**
     * Builds the chain info for the next event triggered from srcObject. With no prior info, a new
     * chain starts. Otherwise the root is kept, the previous event's id becomes the prior id, ttl
     * drops by one and the license flag is carried over. For example, info read from root log 100
     * with ttl 16 yields root 100, prior 100 and ttl 15, with myId left at 0 until a log is
     * created.
     */
    public static EventLogExtendInfo createOrUpdateExtendInfo(EventLogExtendInfo extendInfo, DynamicObject srcObject) {
        if (extendInfo == null) {
            return new EventLogExtendInfo(srcObject.getDataEntityType().getName(), D.l(srcObject.getPkValue()));
        } else {
            return new EventLogExtendInfo(srcObject.getDataEntityType().getName(), D.l(srcObject.getPkValue()),
                    0, extendInfo.getRootId(), extendInfo.getMyId(), extendInfo.getTtl() - 1, extendInfo.hasLicense());
        }
    }

}
