/*
 * Turns data-copy triggers into scheduled work and event bindings on the source system.
 * createJobSchedule first clears any earlier scheduling through disableJobSchedule. It then either
 * registers a cron job through CronJobUtil, or saves an sch_job and an sch_schedule record,
 * enables both through ScheduleManager, and writes their ids back onto the trigger. Interval
 * strings become cron text through buildCron and constructCron, and the same interval fills the
 * schedule's display fields through setScheduleDetail. attachEvents and detachEvents open a
 * connection to the trigger's source data source and bind or unbind events there; attachEvents
 * also sends the merged schema and trigger filters. updateDataCopyExecution writes an execution's
 * counters back with plain SQL.
 */
package kd.isc.iscb.platform.core.dc;

import com.alibaba.fastjson.JSON;
import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.parser.CronParser;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.connector.self.ExecutionData;
import kd.isc.iscb.platform.core.connector.self.triggerhandler.LoggerLevelEnum;
import kd.isc.iscb.platform.core.dc.e.DataCopyParam;
import kd.isc.iscb.platform.core.dc.e.SQLUtil;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.platform.core.sf.runtime.n.DataRetrieverApplication;
import kd.isc.iscb.platform.core.startjob.CronJobUtil;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.platform.core.util.DataTypeEqualsUtil;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.platform.core.util.TimerJobUtil;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.data.ValueRange;
import kd.isc.iscb.util.script.feature.tool.date.TimeSpan;

import org.quartz.CronExpression;

/**
 * Every method is static, so callers use the class as a set of helpers and hold no instance state.
 */
public class DataCopyTaskUtil {

    private static final String TXTDESC = "txtdesc";
    private static final String CYCLENUM = "cyclenum";
    private static final String REPEATMODE = "repeatmode";
    private static final String ENTITY_SCH_SCHEDULE = "sch_schedule";
    private static final String STATUS = "status";
    private static final String ENTITY_SCH_JOB = "sch_job";
    private static final String TRIGGER = "trigger";
    private static final String ID = "id";
    private static final String ENTITY_SCH_TASKDEFINE = "sch_taskdefine";
    private static final String ISC_DATA_COPY_TASK = "ISC_DATA_COPY_TASK";
    private static final String NUMBER = "number";
    private static final String FILTER_LINK = "filter_link";
    private static final String FILTER_RIGHT_BRACKET = "filter_right_bracket";
    private static final String FILTER_COMPARE = "filter_compare";
    private static final String FILTER_COLUMN = "filter_column";
    private static final String FILTER_VALUE = "filter_value";
    private static final String FILTER_LEFT_BRACKET = "filter_left_bracket";
    /**
     * The next three keys are put into the requires map that attachEvents hands to the connector
     * factory along with the filter rows.
     */
    public static final String FILTER_ENTRIES = "filter_entries";
    public static final String FILTER_ENTRIES_TAG = "#FILTERS";
    public static final String FILTER_LOGGER_LEVEL = "#FILTER_LOGGER_LEVEL";
    public static final String FILTER_IGNORE = "#FILTER_IGNORE";
    public static final String CLIENT_FILTER_LOG_LEVEL = "client_filter_log_level";

    /**
     * Returns the primary key of the single sch_taskdefine whose number is ISC_DATA_COPY_TASK,
     * creating it on first use. createJob stores the result as the job's taskclassname.
     */
    public static String createDataCopyTaskDefine() {
        QFilter filter = new QFilter(NUMBER, "=", ISC_DATA_COPY_TASK);
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(ENTITY_SCH_TASKDEFINE, ID, new QFilter[] {filter});
        if (obj != null) {
            return (String) obj.getPkValue();
        }
        return innerCreateDataCopyTaskDefine(ISC_DATA_COPY_TASK);
    }

    /**
     * The new definition gets a random id hashed from a UUID. It points at DataCopyTask and
     * declares one parameter named trigger with type "1", matching the trigger parameter that
     * createJob fills in. It is saved with permission checks skipped.
     */
    private static String innerCreateDataCopyTaskDefine(String number) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(ENTITY_SCH_TASKDEFINE);
        obj.set(ID, Hash.mur2base64(UUID.randomUUID()));
        obj.set(NUMBER, number);
        obj.set("name", ResManager.loadKDString("集成云数据复制任务", "DataCopyTaskUtil_0", "isc-iscb-platform-core"));
        obj.set("classname", DataCopyTask.class.getName());
        obj.set("appid", "iscb");
        DynamicObjectCollection params = obj.getDynamicObjectCollection("paramentry");
        DynamicObject param = new DynamicObject(params.getDynamicObjectType());
        param.set("paramname", TRIGGER);
        param.set("paramtype", "1");
        params.add(param);
        ExecutionData.execute(obj, "save", CommonUtil.getSkipPermissionOption());
        return (String) obj.getPkValue();
    }

    /**
     * If a row of the entity has this id, the saved row is loaded. Otherwise a new, unsaved object
     * is returned with the id preset, so the caller's later save either updates or inserts. The
     * existence check compares the id as a string.
     */
    public static DynamicObject getExistedObject(String entityName, Object id) {
        if (QueryServiceHelper.exists(entityName, new QFilter[] {new QFilter(ID, "=", String.valueOf(id))})) {
            return BusinessDataServiceHelper.loadSingle(id, entityName);
        }
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entityName);
        obj.set(ID, id);
        return obj;
    }

    /**
     * Builds or updates the sch_job for a trigger and saves it. Without job_define_id, the id is
     * an MD5-based hash of the trigger's primary key. That makes it deterministic, so repeated
     * calls for one trigger reuse the same job row instead of adding new ones. The job is saved
     * with status "1", but enabling it in the scheduler is left to createJobSchedule.
     */
    private static DynamicObject createJob(DynamicObject trigger) {
        String id = D.s(trigger.get("job_define_id"));
        if (id == null) {
            id = String.valueOf(Hash.md5i64(trigger.getPkValue().toString().getBytes(StandardCharsets.UTF_8)));
        }
        DynamicObject obj = getExistedObject(ENTITY_SCH_JOB, id);
        String number = "iscb-" + trigger.getString(NUMBER);
        obj.set(NUMBER, number);
        obj.set("jobtype", "BIZ");
        obj.set("taskclassname", createDataCopyTaskDefine());
        obj.set("classname", DataCopyTask.class.getName());
        TimerJobUtil.setRunJobUser(trigger.getString("exe_job_user"), obj);
        obj.set(STATUS, "1");
        // The trigger key is stored twice: as JSON in params, and as a row in entryentity.
        Map<String, Object> params = new HashMap<>();
        params.put(TRIGGER, trigger.getPkValue());
        obj.set("params", JSON.toJSONString(params));
        DynamicObjectCollection entries = obj.getDynamicObjectCollection("entryentity");
        // Clearing first keeps a reused job from collecting a second trigger parameter row on each
        // save.
        entries.clear();
        DynamicObject param = new DynamicObject(entries.getDynamicObjectType());
        param.set("paramname", TRIGGER);
        param.set("paramvalue", trigger.getPkValue().toString());
        entries.add(param);
        obj.set("name", trigger.get("name"));
        obj.set("runbylang", RequestContext.get().getLang());
        ExecutionData.execute(obj, "save", CommonUtil.getSkipPermissionOption());
        return obj;
    }

    /**
     * Returns null when the trigger has no linked job. Otherwise the job record is saved with
     * status "0", the scheduler is told to disable it, and the reloaded record is returned.
     */
    private static DynamicObject disableJob(DynamicObject trigger) {
        DynamicObject job = trigger.getDynamicObject("job_define");
        if (job == null) {
            return null;
        }

        DynamicObject obj = BusinessDataServiceHelper.loadSingle(job.getPkValue(), ENTITY_SCH_JOB);
        obj.set(STATUS, "0");
        ExecutionData.execute(obj, "save", CommonUtil.getSkipPermissionOption());
        ScheduleManager scheduleManager =
            (ScheduleManager) ServiceFactory.getService(ScheduleManager.class);
        scheduleManager.disableJob((String) job.getPkValue());
        return obj;
    }

    /**
     * Disabling first means a trigger that is rescheduled does not leave its previous job,
     * schedule or cron registration running next to the new one.
     */
    public static void createJobSchedule(DynamicObject trigger) {
        disableJobSchedule(trigger);
        if (CronJobUtil.isIscScheduleEnable()) {
            createScheduleJobByIsc(trigger);
        } else {
            // The job must exist before the schedule, because createSchedule stores the job's
            // primary key in its job field.
            DynamicObject job = createJob(trigger);
            DynamicObject schedule = createSchedule(trigger, job);
            ScheduleManager scheduleManager =
                (ScheduleManager) ServiceFactory.getService(ScheduleManager.class);
            scheduleManager.enableJob((String) job.getPkValue());
            scheduleManager.enableSchedule((String) schedule.getPkValue());
            // Saving these ids on the trigger is what lets disableJob and disableSchedule find the
            // records on the next call.
            trigger.set("job_define", job.getPkValue());
            trigger.set("job_schedule", schedule.getPkValue());
            CommonUtil.check(OperationServiceHelper.executeOperate("save",
                "isc_data_copy_trigger", new DynamicObject[] {trigger}, OperateOption.create()));
        }
    }

    /**
     * The cron text comes from the schedule field when one is set, and is then validated.
     * Otherwise it is built from the interval. The job runs as the user whose number is in
     * exe_job_user when that lookup gives a positive id, and as the current request user when it
     * does not.
     */
    private static void createScheduleJobByIsc(DynamicObject trigger) {
        String cron = trigger.getString("schedule");
        if (StringUtil.isEmpty(cron)) {
            cron = buildCronByInterval(trigger);
        } else {
            checkCron(cron);
        }
        String job_user = trigger.getString("exe_job_user");
        long creator = D.l(TimerJobUtil.getUserIdByNumber(job_user));
        if (creator > 0) {
            CronJobUtil.enable("isc_data_copy_trigger", cron,
                D.t(trigger.get("validated_time")), D.t(trigger.get("expired_time")),
                trigger.getLong("id"), trigger.getString("name"), creator);
        } else {
            CronJobUtil.enable("isc_data_copy_trigger", cron,
                D.t(trigger.get("validated_time")), D.t(trigger.get("expired_time")),
                trigger.getLong("id"), trigger.getString("name"),
                D.l(RequestContext.get().getUserId()));
        }
    }

    /**
     * Only the hour of the start time (validated_time, or one day ago) reaches the cron text, and
     * only for the "d", "w" and "m" intervals.
     */
    private static String buildCronByInterval(DynamicObject trigger) {
        long startTime = ((Timestamp) getStartTime(trigger)).getTime();
        kd.isc.iscb.util.script.feature.tool.date.TimeSpan timeSpan = getTimeSpan(startTime);
        String interval = D.s(trigger.get("interval"));
        return buildCron(interval, timeSpan);
    }

    /**
     * Acts only on triggers whose trigger_type is "auto". It clears both the sch_* records and the
     * CronJobUtil registration, whichever of them was used.
     */
    public static void disableJobSchedule(DynamicObject trigger) {
        if ("auto".equals(trigger.get("trigger_type"))) {
            disableSchedule(trigger);
            disableJob(trigger);
            CronJobUtil.disable(trigger.getLong("id"));
        }
    }

    /**
     * Mirrors createJob: the id comes from job_schedule_id or the same hash of the trigger key, so
     * the record is reused across calls. The start and end times fall back to the defaults of
     * getStartTime and getEndTime.
     */
    private static DynamicObject createSchedule(DynamicObject trigger, DynamicObject job) {
        String id = D.s(trigger.get("job_schedule_id"));
        if (id == null) {
            id = String.valueOf(Hash.md5i64(trigger.getPkValue().toString().getBytes(StandardCharsets.UTF_8)));
        }
        DynamicObject obj = getExistedObject(ENTITY_SCH_SCHEDULE, id);
        String number = "iscb-" + trigger.getString(NUMBER);
        obj.set(NUMBER, number);
        obj.set("job", job.getPkValue());
        obj.set("starttime", getStartTime(trigger));
        obj.set("endtime", getEndTime(trigger));
        // trigger.interval
        String interval = trigger.getString("interval");
        // Interval "0" means a hand-written cron in the schedule field; any other value is turned
        // into a plan. For example, "4" gives 60 / 4 = 15 minutes and the plan "0 0/15 * * * ?".
        if ("0".equals(interval)) {
            handleCron(trigger, obj);
        } else {
            long startTime = ((Timestamp) getStartTime(trigger)).getTime();
            kd.isc.iscb.util.script.feature.tool.date.TimeSpan timeSpan = getTimeSpan(startTime);
            obj.set("plan", buildCron(interval, timeSpan));
            setScheduleDetail(obj, interval);
        }

        obj.set("combdorw", "d");
        obj.set(STATUS, "1");
        obj.set("name", trigger.get("name"));
        ExecutionData.execute(obj, "save", CommonUtil.getSkipPermissionOption());
        return obj;
    }

    /**
     * Copies the trigger's validated cron into the plan as is and marks the repeat mode "def",
     * with a fixed description instead of one derived from an interval.
     */
    private static void handleCron(DynamicObject trigger, DynamicObject obj) {
        String cron = trigger.getString("schedule");
        checkCron(cron);
        obj.set("plan", cron);
        obj.set(REPEATMODE, "def");
        obj.set(TXTDESC,
            ResManager.loadKDString("此调度计划由集成云启动方案自动生成", "DataCopyTaskUtil_1", "isc-iscb-platform-core"));
    }

    /**
     * An integer interval is read as a number of runs per hour. "1" gives 60 minutes and the
     * hourly "0 0 * * * ?", and "7" gives 60 / 7 = 8 by integer division, so "0 0/8 * * * ?". A
     * non-integer, non-empty value is a named period handled by constructCron. An empty or null
     * value is rejected.
     */
    public static String buildCron(String interval, kd.isc.iscb.util.script.feature.tool.date.TimeSpan timeSpan) {
        if (DataTypeEqualsUtil.isMatchType(interval, "integer")) {
            int minutes = getMinutes(interval);
            if (minutes == 60) {
                return "0 0 * * * ?";
            }
            return "0 0/" + minutes + " * * * ?";
        } else if (!StringUtil.isEmpty(interval)) {
            return constructCron(interval, timeSpan);
        } else {
            throw new IscBizException(String.format(
                ResManager.loadKDString("未知任务调度的循环类型:%s", "DataCopyTaskUtil_14", "isc-iscb-platform-core"),
                interval));
        }
    }

    /**
     * Fills repeatmode, cyclenum and txtdesc so the schedule record describes the same rhythm
     * buildCron produced. Sixty minutes is shown as repeat mode "h" with a count of 1. Other
     * minute counts use "mi" with the count set to the minutes.
     */
    public static void setScheduleDetail(DynamicObject obj, String interval) {
        if (DataTypeEqualsUtil.isMatchType(interval, "integer")) {
            int minutes = getMinutes(interval);
            if (minutes == 60) {
                obj.set(REPEATMODE, "h");
                obj.set(CYCLENUM, 1);
                obj.set(TXTDESC, ResManager.loadKDString("事件将于每1小时重复", "DataCopyTaskUtil_3",
                    "isc-iscb-platform-core"));
            } else {
                obj.set(REPEATMODE, "mi");
                obj.set(CYCLENUM, minutes);
                obj.set(TXTDESC, String.format(ResManager
                    .loadKDString("事件将于每%s分钟重复", "DataCopyTaskUtil_15", "isc-iscb-platform-core"),
                    minutes));
            }
        } else if (!StringUtil.isEmpty(interval)) {
            // "d1" is stored as repeat mode "def". Its description is still looked up under the
            // raw interval "d1" in the repeatmode combo items.
            if ("d1".equals(interval)) {
                obj.set(REPEATMODE, "def");
            } else {
                obj.set(REPEATMODE, interval);
            }
            obj.set(CYCLENUM, 1);
            obj.set(TXTDESC, String.format(
                ResManager.loadKDString("事件将于%s重复", "DataCopyTaskUtil_16", "isc-iscb-platform-core"),
                getTxtdesc(obj, interval)));
        }
    }

    /**
     * Takes the hour, minute and second of the instant as formatted in the JVM's default time
     * zone. For example, 09:30:15 gives TimeSpan(9, 30, 15, 0).
     */
    public static kd.isc.iscb.util.script.feature.tool.date.TimeSpan getTimeSpan(long startTime) {
        Date date = new Date(startTime);
        int second = D.i(new SimpleDateFormat("ss").format(date));
        int minute = D.i(new SimpleDateFormat("mm").format(date));
        int hour = D.i(new SimpleDateFormat("HH").format(date));
        return new kd.isc.iscb.util.script.feature.tool.date.TimeSpan(hour, minute, second, 0);
    }

    /**
     * "d" fires daily, "w" on Mondays and "m" on the first of the month, always at minute 0 of the
     * time span's hour. With a start of 09:30 and "w", the result is "0 0 9 ? * MON". "d1" ignores
     * the time span and always fires at 01:00. Any other value throws IllegalArgumentException.
     */
    public static String constructCron(String interval,
        kd.isc.iscb.util.script.feature.tool.date.TimeSpan timeSpan) {
        if (interval.equals("d")) {
            return "0 0 " + timeSpan.getHours() + " ? * *";
        }
        if (interval.equals("w")) {
            return "0 0 " + timeSpan.getHours() + " ? * MON";
        }
        if (interval.equals("m")) {
            return "0 0 " + timeSpan.getHours() + " 1 * ?";
        }
        if (interval.equals("d1")) {
            return "0 0 1 ? * *";
        }
        throw new IllegalArgumentException(ResManager
            .loadKDString("执行频率设置有误。", "DataCopyTaskUtil_8", "isc-iscb-platform-core"));
    }

    /**
     * Matches repeatMode against the values of the schedule entity's repeatmode combo field,
     * ignoring case, and returns the display name of the first match, or null when none matches.
     */
    public static String getTxtdesc(DynamicObject schedule, String repeatMode) {
        ComboProp comboProp =
            (ComboProp) schedule.getDynamicObjectType().getProperty(REPEATMODE);
        List<ValueMapItem> comboItems = comboProp.getComboItems();
        for (ValueMapItem item : comboItems) {
            if (item.getValue().equalsIgnoreCase(repeatMode)) {
                return item.getName().toString();
            }
        }

        return null;
    }

    /**
     * The record is kept, not deleted. It gets status "0" and its name is replaced with a warning
     * text so the left-over schedule can be recognised, then the scheduler is told to disable it.
     * Returns null when no schedule is linked.
     */
    private static DynamicObject disableSchedule(DynamicObject trigger) {
        DynamicObject schedule = trigger.getDynamicObject("job_schedule");
        if (schedule == null) {
            return null;
        }

        DynamicObject obj =
            BusinessDataServiceHelper.loadSingle(schedule.getPkValue(), ENTITY_SCH_SCHEDULE);
        obj.set(STATUS, "0");
        obj.set("name",
            ResManager.loadKDString("此任务由集成云后台创建，此任务已废弃，严禁启用，请人工删除。",
                "DataCopyTaskUtil_9", "isc-iscb-platform-core"));
        ExecutionData.execute(obj, "save", CommonUtil.getSkipPermissionOption());
        ScheduleManager scheduleManager =
            (ScheduleManager) ServiceFactory.getService(ScheduleManager.class);
        scheduleManager.disableSchedule((String) schedule.getPkValue());
        return obj;
    }

    /**
     * The interval is the number of runs per hour, so the minutes are 60 divided by it. For
     * example, "2" gives 30 and "3" gives 20. "0" is rejected here before the division.
     */
    private static int getMinutes(String interval) {
        if (interval.equals("0")) {
            throw new IscBizException(ResManager
                .loadKDString("暂不支持自定义", "DataCopyTaskUtil_10", "isc-iscb-platform-core"));
        }
        int minutes = (60 / D.i(interval));
        return minutes;
    }

    /**
     * The default end is ten 365-day years from now. The long literal 1000l keeps the product
     * (315,360,000,000 ms) from overflowing int arithmetic.
     */
    private static Object getEndTime(DynamicObject trigger) {
        Object end = trigger.get("expired_time");
        if (end == null) {
            // 到期时间 默认 距当前 10年
            end = new Timestamp(System.currentTimeMillis() + 1000l * 60 * 60 * 24 * 365 * 10);
        }
        return end;
    }

    /**
     * The default start lies one day in the past, so a new schedule is valid at once.
     */
    private static Object getStartTime(DynamicObject trigger) {
        Object start = trigger.get("validated_time");
        if (start == null) {
            // 生效时间 默认 距当前 1天
            start = new Timestamp(System.currentTimeMillis() - 1000l * 60 * 60 * 24);
        }
        return start;
    }

    /**
     * Resolves the entity name from the data copy's source metadata schema. It uses the source
     * data source, unless new_source_system_id is non-zero, which then replaces it.
     */
    public static void detachEvents(DynamicObject trigger) {
        DynamicObject schema = BusinessDataServiceHelper.loadSingle(trigger.getLong("data_copy_id"),
            "isc_data_copy");
        DynamicObject meta = BusinessDataServiceHelper
            .loadSingle(schema.getLong("source_schema_id"), "isc_metadata_schema"); // 原始元数据对象
        String entity = meta.getString("full_name");
        long triggerId = trigger.getLong("id");

        long dataSourceId = schema.getLong("data_source_id");
        long redirect = trigger.getLong("new_source_system_id");
        if (redirect != 0) {
            dataSourceId = redirect;
        }
        DynamicObject dataSource =
            BusinessDataServiceHelper.loadSingle(dataSourceId, "isc_data_source"); // 源端对象
        // The license flag is pushed before the connection opens. The try-with-resources closes
        // the connection before the finally block pops the flag, so push and pop stay paired even
        // when detaching throws.
        ConnectionManager.pushResLicense(IscLicenseUtil.resHasLicense(schema));
        try (ConnectionWrapper cn = ConnectionManager.getConnection((Long) dataSource.get("dblink_id"))) {
            String iscHub = ConnectorUtil.getIscHub(cn.getConfig());
            cn.getFactory().detachEvents(cn, iscHub, EventBindingUtil.TriggerType.DataCopyTrigger, triggerId,
                entity);
        } finally {
            ConnectionManager.popResLicense();
        }
    }

    /**
     * Events are a comma-separated list, and a null value gives no events. The requires map starts
     * from what the data copy needs and gains the trigger's own filter columns, so the source side
     * can supply them.
     */
    public static void attachEvents(DynamicObject trigger) {
        String s = D.s(trigger.get("events"));
        String[] events = s == null ? new String[0] : s.split(",");
        DynamicObject schema = BusinessDataServiceHelper.loadSingle(trigger.getLong("data_copy_id"),
            "isc_data_copy");
        DynamicObject meta = BusinessDataServiceHelper
            .loadSingle(schema.getLong("source_schema_id"), "isc_metadata_schema"); // 原始元数据对象
        String entity = meta.getString("full_name");
        DynamicObjectCollection triggerFilterEntries = trigger.getDynamicObjectCollection(FILTER_ENTRIES);
        long triggerId = trigger.getLong("id");
        Map<String, Object> requires = SQLUtil.prepareRequires(schema);
        SQLUtil.appendRequires(requires, triggerFilterEntries, FILTER_COLUMN);

        String level = trigger.getString(CLIENT_FILTER_LOG_LEVEL);
        // Filter rows are sent only when a log level other than DEFAULT is set, and only if
        // merging gives at least one row. LoggerLevelEnum.valueOf throws for a name that is not a
        // constant.
        if (!StringUtil.isEmpty(level) && LoggerLevelEnum.DEFAULT != LoggerLevelEnum.valueOf(level)) {
            List<Map<String, Object>> prepareFilter = prepareFilter(trigger, schema);
            if (prepareFilter.size() > 0) {
                requires.put(FILTER_ENTRIES_TAG, prepareFilter);
                requires.put(FILTER_LOGGER_LEVEL, LoggerLevelEnum.valueOf(level));
            }
        }

        // Same data-source override and license push and pop as in detachEvents.
        long dataSourceId = schema.getLong("data_source_id");
        long redirect = trigger.getLong("new_source_system_id");
        if (redirect != 0) {
            dataSourceId = redirect;
        }
        DynamicObject dataSource =
            BusinessDataServiceHelper.loadSingle(dataSourceId, "isc_data_source"); // 源端对象
        ConnectionManager.pushResLicense(IscLicenseUtil.resHasLicense(schema));
        try (ConnectionWrapper cn = ConnectionManager.getConnection((Long) dataSource.get("dblink_id"))) {
            String iscHub = ConnectorUtil.getIscHub(cn.getConfig());
            cn.getFactory().attachEvents(cn, iscHub, EventBindingUtil.TriggerType.DataCopyTrigger, triggerId,
                entity, events, requires);
        } finally {
            ConnectionManager.popResLicense();
        }
    }

    /**
     * Merges the filter entries of the data copy schema with those of the trigger, each first
     * flattened to maps and parsed by parseFilters.
     */
    public static List<Map<String, Object>> prepareFilter(DynamicObject trigger,
        DynamicObject schema) {
        DynamicObjectCollection filter_entries_schema =
            schema.getDynamicObjectCollection(FILTER_ENTRIES);
        DynamicObjectCollection filter_entries_trigger =
            trigger.getDynamicObjectCollection(FILTER_ENTRIES);
        List<Map<String, Object>> schemaFilters = parseFilters(
            DynamicObjectUtil.objectCollection2List(filter_entries_schema));
        List<Map<String, Object>> triggerFilters = parseFilters(
            DynamicObjectUtil.objectCollection2List(filter_entries_trigger));
        return getMergeFilter(schemaFilters, triggerFilters);
    }

    /**
     * When one side is empty, the other list itself is returned. Only when both have rows does
     * DataCopyParam.merge combine them.
     */
    public static List<Map<String, Object>> getMergeFilter(List<Map<String, Object>> filter1,
        List<Map<String, Object>> filter2) {
        return filter1.isEmpty() ? filter2
            : filter2.isEmpty() ? filter1 : DataCopyParam.merge(filter1, filter2);
    }

    /**
     * Each entry's value is read from filter_value_fixed and checked with
     * DataRetrieverApplication.checkFilterValue before use. A ValueRange value becomes two rows
     * through handleValueRange; any other value becomes one row that keeps the entry's brackets
     * and link.
     */
    public static List<Map<String, Object>> parseFilters(
        List<Map<String, Object>> filter_entries) {
        List<Map<String, Object>> filter = new ArrayList<>();
        for (Map<String, Object> entry : filter_entries) {
            Object filter_column = entry.get(FILTER_COLUMN);
            Object compare = entry.get(FILTER_COMPARE);
            Object value = entry.get("filter_value_fixed");
            DataRetrieverApplication.checkFilterValue(filter_column, compare, value);

            if (value instanceof ValueRange) {
                handleValueRange(filter, entry, filter_column, (ValueRange) value);
            } else {
                Map<String, Object> item = new HashMap<>();
                item.put(FILTER_LEFT_BRACKET, entry.get(FILTER_LEFT_BRACKET));
                item.put(FILTER_COLUMN, filter_column);
                item.put(FILTER_COMPARE, compare);
                item.put(FILTER_VALUE, value);
                item.put(FILTER_RIGHT_BRACKET, entry.get(FILTER_RIGHT_BRACKET));
                item.put(FILTER_LINK, entry.get(FILTER_LINK));
                filter.add(item);
            }
        }
        return filter;
    }

    /**
     * Splits a range into a ">=" row and a "<=" row joined by AND, wrapped in an extra bracket
     * pair. For example, range 10..20 with no brackets and link OR gives "(" col >= 10 AND, then
     * col <= 20 ")" OR.
     */
    public static void handleValueRange(List<Map<String, Object>> filter,
        Map<String, Object> entry, Object filterColumn, ValueRange range) {

        Map<String, Object> item = new HashMap<>(5);
        String leftBracket = D.s(entry.get(FILTER_LEFT_BRACKET));
        String rightBracket = D.s(entry.get(FILTER_RIGHT_BRACKET));

        // ( > and
        item.put(FILTER_LEFT_BRACKET, leftBracket == null ? "(" : "(" + leftBracket);
        item.put(FILTER_COLUMN, filterColumn);
        item.put(FILTER_COMPARE, ">=");
        item.put(FILTER_VALUE, range.getLBound());
        item.put(FILTER_LINK, "AND");
        filter.add(item);

        // < )
        item = new HashMap<>(5);
        item.put(FILTER_COLUMN, filterColumn);
        item.put(FILTER_COMPARE, "<=");
        item.put(FILTER_VALUE, range.getUBound());
        item.put(FILTER_RIGHT_BRACKET, rightBracket == null ? ")" : rightBracket + ")");
        item.put(FILTER_LINK, entry.get(FILTER_LINK));
        filter.add(item);
        // A bound set to "*" is left out, and its bracket goes to the other bound's row, so that
        // removing ignored rows keeps the brackets balanced.
        boolean lowerIgnored = DataRetrieverApplication.isIgnoredFilterItem(range.getLBound());
        boolean upperIgnored = DataRetrieverApplication.isIgnoredFilterItem(range.getUBound());
        // With lower bound "*" and upper bound 20, the ">=" row is removed and its "(" moves onto
        // the "<=" row. With upper bound "*", the "<=" row is removed and the ">=" row takes its
        // ")" and the entry's original link. If both bounds are ignored, neither branch runs and
        // both rows stay.
        if (lowerIgnored && !upperIgnored) {
            item.put(FILTER_LEFT_BRACKET, filter.remove(filter.size() - 2).get(FILTER_LEFT_BRACKET));
        } else if (upperIgnored && !lowerIgnored) {
            filter.remove(filter.size() - 1);
            Map<String, Object> lower = filter.get(filter.size() - 1);
            lower.put(FILTER_RIGHT_BRACKET, item.get(FILTER_RIGHT_BRACKET));
            lower.put(FILTER_LINK, item.get(FILTER_LINK));
        }
    }

    /**
     * The parameter list and the type list are matched to the seventeen placeholders by position,
     * with the row id last for the WHERE clause. Adding or moving a column means changing the SQL
     * and both lists in the same order.
     */
    public static void updateDataCopyExecution(DynamicObject exe) {
        String sql =
            "UPDATE t_isc_data_copy_execution SET fend_time=?,fstate=?,ftotal_count=?,fsuccess_count=?,ffailed_count=?,fignored_count=?,fprepare_time=?,fread_time=?,fconvert_time=?,fload_time=?,fread_bytes=?,fload_bytes=?,fthread_count=?,fbatch_size=?,fexec_time=?,ftrace_id = ? WHERE fid = ?";
        List<Object> params = Arrays.asList(exe.get("end_time"), exe.get("state"),
            exe.get("total_count"), exe.get("success_count"), exe.get("failed_count"),
            exe.get("ignored_count"), exe.get("prepare_time"), exe.get("read_time"),
            exe.get("convert_time"), exe.get("load_time"), exe.get("read_bytes"),
            exe.get("load_bytes"), exe.get("thread_count"), exe.get("batch_size"),
            exe.get("exec_time"), exe.get("trace_id"), exe.get("id"));
        List<Integer> types = Arrays.asList(java.sql.Types.TIMESTAMP, java.sql.Types.VARCHAR,
            java.sql.Types.BIGINT, java.sql.Types.BIGINT, java.sql.Types.BIGINT,
            java.sql.Types.BIGINT, java.sql.Types.BIGINT, java.sql.Types.BIGINT,
            java.sql.Types.BIGINT, java.sql.Types.BIGINT, java.sql.Types.BIGINT,
            java.sql.Types.BIGINT, java.sql.Types.BIGINT, java.sql.Types.INTEGER,
            java.sql.Types.INTEGER, java.sql.Types.VARCHAR, java.sql.Types.BIGINT);
        // A failed update is tried once more. If the second attempt also fails, its exception
        // reaches the caller.
        try {
            executeUpdate(sql, params, types);
        } catch (Exception e) {
            executeUpdate(sql, params, types);
        }
    }

    /**
     * Each attempt takes its own connection from the ISCB route and closes it in finally, whether
     * or not the update succeeded.
     */
    private static void executeUpdate(String sql, List<Object> params, List<Integer> types) {
        Connection cn = TX.getConnection("ISCB", false);
        try {
            DbUtil.executeUpdate(cn, sql, params, types);
        } finally {
            DbUtil.close(cn, true);
        }
    }

    /**
     * An empty cron is rejected first. The text must then be accepted both by Quartz's
     * CronExpression and by a cron-utils parser for the Quartz dialect. Any exception from either
     * is rethrown as IscBizException carrying the cron text and the cause.
     */
    public static void checkCron(String cron) {
        if (StringUtils.isEmpty(cron)) {
            throw new IscBizException(ResManager
                .loadKDString("执行计划不允许为空", "DataCopyTaskUtil_11", "isc-iscb-platform-core"));
        }

        try {
            new CronExpression(cron);
            CronParser parser = getParser();
            parser.parse(cron);
        } catch (Exception e) {
            throw new IscBizException(
                String.format(ResManager.loadKDString("执行计划(cron表达式:%s)不合法,请检查是否编写正确。",
                    "DataCopyTaskUtil_17", "isc-iscb-platform-core"), cron),
                e);
        }
    }

    /**
     * A new parser is built for each call.
     */
    private static CronParser getParser() {
        return new CronParser(CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ));
    }

}
