/*
 * Lists the kinds of trace nodes and gives each a localized display label, the name of the entity
 * holding the traced record, and optional extra info for the trace view. Each constant overrides
 * label(); most also override entity(), EXE_APIF derives its entity from the number instead, and
 * only EXE_SFP builds extra info, from a loaded flow runtime. The static helpers take the type as
 * its name string and resolve it with valueOf, so names stored on trace records can be passed
 * straight in. getTime turns a duration in milliseconds into localized text in milliseconds,
 * seconds, minutes or hours.
 */
package kd.isc.iscb.platform.core.trace;

import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.isc.iscb.platform.core.sf.runtime.ActivitySync;
import kd.isc.iscb.platform.core.sf.runtime.ProcessRuntime;
import kd.isc.iscb.util.flow.core.FlowRuntime;

/**
 * Constant names are what trace records store as the type, so renaming a constant breaks lookups
 * through valueOf in the static helpers below.
 */
public enum TraceType {

    /**
     * Each label builds a MultiLangEnumBridge from a default text, a resource key "TraceType_n"
     * and the resource project, and loads the text for the current language on every call.
     */
    NEW_JOB {
        @Override
        public String label() {
            return new MultiLangEnumBridge(
                    "新建后台任务"
                    , "TraceType_0"
                    , "isc-iscb-platform-core"
            ).loadKDString();
        }

        @Override
        protected String entity() {
            return "isc_job_inst";
        }
    }
    , EXE_JOB {
        @Override
        public String label() {
            return new MultiLangEnumBridge(
                    "执行后台任务"
                    , "TraceType_1"
                    , "isc-iscb-platform-core"
            ).loadKDString();
        }

        @Override
        protected String entity() {
            return "isc_job_inst";
        }
    }
    , NEW_SFP {
        @Override
        public String label() {
            return new MultiLangEnumBridge(
                    "新建服务流程实例"
                    , "TraceType_2"
                    , "isc-iscb-platform-core"
            ).loadKDString();
        }

        @Override
        protected String entity() {
            return "isc_sf_proc_inst";
        }
    }
    , EXE_SFP {
        @Override
        public String label() {
            return new MultiLangEnumBridge(
                    "执行服务流程实例"
                    , "TraceType_3"
                    , "isc-iscb-platform-core"
            ).loadKDString();
        }

        @Override
        protected String entity() {
            return "isc_sf_proc_inst";
        }

        // The definition id is taken as a process instance id to load its flow runtime, and the
        // tag picks what ActivitySync reports; any exception here reaches the static getExtInfo,
        // which answers with an empty map.
        @Override
        protected Map<String, Object> getExtInfo(String number, long defId, String tag) {
            FlowRuntime runtime = ProcessRuntime.loadRuntime(defId);
            return ActivitySync.getTraceInfo(runtime, tag);
        }
    }
    , SFP_TW {
        @Override
        public String label() {
            return new MultiLangEnumBridge(
                    "服务流程时间等待"
                    , "TraceType_4"
                    , "isc-iscb-platform-core"
            ).loadKDString();
        }

        @Override
        protected String entity() {
            return "isc_sf_proc_inst";
        }
    }
    , TM_SFP {
        @Override
        public String label() {
            return new MultiLangEnumBridge(
                    "撤销服务流程实例"
                    , "TraceType_5"
                    , "isc-iscb-platform-core"
            ).loadKDString();
        }

        @Override
        protected String entity() {
            return "isc_sf_proc_inst";
        }
    }
    , REDO_SFP {
        @Override
        public String label() {
            return new MultiLangEnumBridge(
                    "重试服务流程实例"
                    , "TraceType_6"
                    , "isc-iscb-platform-core"
            ).loadKDString();
        }

        @Override
        protected String entity() {
            return "isc_sf_proc_inst";
        }
    }
    , JUMP_SFP {
        @Override
        public String label() {
            return new MultiLangEnumBridge(
                    "流程实例跳转"
                    , "TraceType_7"
                    , "isc-iscb-platform-core"
            ).loadKDString();
        }

        @Override
        protected String entity() {
            return "isc_sf_proc_inst";
        }
    }
    , IGN_SFP {
        @Override
        public String label() {
            return new MultiLangEnumBridge(
                    "忽略活动实例"
                    , "TraceType_8"
                    , "isc-iscb-platform-core"
            ).loadKDString();
        }

        @Override
        protected String entity() {
            return "isc_sf_proc_inst";
        }
    }
    , EXE_SFF {
        @Override
        public String label() {
            return new MultiLangEnumBridge(
                    "执行服务流程(F)"
                    , "TraceType_9"
                    , "isc-iscb-platform-core"
            ).loadKDString();
        }

        @Override
        protected String entity() {
            return "isc_service_flow_r";
        }
    }
    , NEW_DCE {
        @Override
        public String label() {
            return new MultiLangEnumBridge(
                    "新建数据集成任务"
                    , "TraceType_10"
                    , "isc-iscb-platform-core"
            ).loadKDString();
        }

        @Override
        protected String entity() {
            return "isc_data_copy_execution";
        }
    }
    , EXE_DCE {
        @Override
        public String label() {
            return new MultiLangEnumBridge(
                    "执行数据集成(E)"
                    , "TraceType_11"
                    , "isc-iscb-platform-core"
            ).loadKDString();
        }

        @Override
        protected String entity() {
            return "isc_data_copy_execution";
        }
    }
    , EXE_DCS {
        @Override
        public String label() {
            return new MultiLangEnumBridge(
                    "执行数据集成(S)"
                    , "TraceType_12"
                    , "isc-iscb-platform-core"
            ).loadKDString();
        }

        @Override
        protected String entity() {
            return "isc_data_copy";
        }
    }
    , EXE_DCT {
        @Override
        public String label() {
            return new MultiLangEnumBridge(
                    "执行数据集成(T)"
                    , "TraceType_13"
                    , "isc-iscb-platform-core"
            ).loadKDString();
        }

        @Override
        protected String entity() {
            return "isc_data_copy_trigger";
        }
    }
    , NEW_DCB {
        @Override
        public String label() {
            return new MultiLangEnumBridge(
                    "新建数据集成分批"
                    , "TraceType_14"
                    , "isc-iscb-platform-core"
            ).loadKDString();
        }

        @Override
        protected String entity() {
            return "isc_data_copy_taskstage";
        }
    }
    , EXE_DCB {
        @Override
        public String label() {
            return new MultiLangEnumBridge(
                    "执行数据集成分批"
                    , "TraceType_15"
                    , "isc-iscb-platform-core"
            ).loadKDString();
        }

        @Override
        protected String entity() {
            return "isc_data_copy_taskstage";
        }
    }
    , EXE_APIF {
        @Override
        public String label() {
            return new MultiLangEnumBridge(
                    "执行API(F)"
                    , "TraceType_16"
                    , "isc-iscb-platform-core"
            ).loadKDString();
        }

        // Takes the text before the first '/', so "abc/7" gives "abc" and a number without '/'
        // gives null; a null number throws, and getEntity then returns the type name.
        @Override
        protected String entity(String number) {
            int i = number.indexOf('/');
            return i < 0 ? null : number.substring(0, i);
        }
    }
    , EXE_RPC {
        // Without an entity override this kind resolves to null, like HTTP, the BOTP kinds and the
        // other trigger kinds below.
        @Override
        public String label() {
            return new MultiLangEnumBridge(
                    "执行通用RPC"
                    , "TraceType_17"
                    , "isc-iscb-platform-core"
            ).loadKDString();
        }
    }
    , EXE_APIL {
        @Override
        public String label() {
            return new MultiLangEnumBridge(
                    "执行API(L)"
                    , "TraceType_18"
                    , "isc-iscb-platform-core"
            ).loadKDString();
        }

        @Override
        protected String entity() {
            return "isc_apic_log";
        }
    }
    , HTTP {
        @Override
        public String label() {
            return new MultiLangEnumBridge(
                    "Web访问"
                    , "TraceType_19"
                    , "isc-iscb-platform-core"
            ).loadKDString();
        }
    }
    , XMQC {
        @Override
        public String label() {
            return new MultiLangEnumBridge(
                    "外部MQ消费消息"
                    , "TraceType_20"
                    , "isc-iscb-platform-core"
            ).loadKDString();
        }

        @Override
        protected String entity() {
            return "isc_mq_data_received";
        }
    }
    , XMQP {
        @Override
        public String label() {
            return new MultiLangEnumBridge(
                    "外部MQ发布消息"
                    , "TraceType_21"
                    , "isc-iscb-platform-core"
            ).loadKDString();
        }

        @Override
        protected String entity() {
            return "isc_mq_data_published";
        }
    }
    , XMQP2 {
        @Override
        public String label() {
            return new MultiLangEnumBridge(
                    "重发外部MQ消息"
                    , "TraceType_22"
                    , "isc-iscb-platform-core"
            ).loadKDString();
        }

        @Override
        protected String entity() {
            return "isc_mq_data_published";
        }
    }
    , XMQB {
        @Override
        public String label() {
            return new MultiLangEnumBridge(
                    "外部MQ触发单据操作"
                    , "TraceType_23"
                    , "isc-iscb-platform-core"
            ).loadKDString();
        }

        @Override
        protected String entity() {
            return "isc_mq_bill_data_task";
        }
    }
    , IMQC {
        @Override
        public String label() {
            return new MultiLangEnumBridge(
                    "内部MQ调用"
                    , "TraceType_24"
                    , "isc-iscb-platform-core"
            ).loadKDString();
        }

        @Override
        protected String entity() {
            return "isc_mq_starter_log";
        }
    }
    , IERP_BOTP {
        @Override
        public String label() {
            return new MultiLangEnumBridge(
                    "本地BOTP"
                    , "TraceType_25"
                    , "isc-iscb-platform-core"
            ).loadKDString();
        }
    }
    , EAS_BOTP {
        // A fixed label with no resource key, so it reads the same in every language.
        @Override
        public String label() {
            return "EAS-BOTP";
        }
    }
    , MQ {
        @Override
        public String label() {
            return new MultiLangEnumBridge(
                    "消息触发"
                    , "TraceType_26"
                    , "isc-iscb-platform-core"
            ).loadKDString();
        }
    }
    , MSVC {
        @Override
        public String label() {
            return new MultiLangEnumBridge(
                    "微服务"
                    , "TraceType_27"
                    , "isc-iscb-platform-core"
            ).loadKDString();
        }
    }
    , OAPI {
        @Override
        public String label() {
            return new MultiLangEnumBridge(
                    "开放平台"
                    , "TraceType_28"
                    , "isc-iscb-platform-core"
            ).loadKDString();
        }
    }
    , FRONT {
        @Override
        public String label() {
            return new MultiLangEnumBridge(
                    "前端操作"
                    , "TraceType_29"
                    , "isc-iscb-platform-core"
            ).loadKDString();
        }
    }
    , TIMER {
        @Override
        public String label() {
            return new MultiLangEnumBridge(
                    "定时执行"
                    , "TraceType_30"
                    , "isc-iscb-platform-core"
            ).loadKDString();
        }
    }
    , EVENT {
        @Override
        public String label() {
            return new MultiLangEnumBridge(
                    "事件触发"
                    , "TraceType_31"
                    , "isc-iscb-platform-core"
            ).loadKDString();
        }
    }
    , UNIT {
        @Override
        public String label() {
            return new MultiLangEnumBridge(
                    "单元测试"
                    , "TraceType_32"
                    , "isc-iscb-platform-core"
            ).loadKDString();
        }
    }
    , CALLBACK {
        @Override
        public String label() {
            return new MultiLangEnumBridge(
                    "连接器回调"
                    , "TraceType_33"
                    , "isc-iscb-platform-core"
            ).loadKDString();
        }
    }
    , UNDEFINED {
        @Override
        public String label() {
            return new MultiLangEnumBridge(
                    "未定义"
                    , "TraceType_34"
                    , "isc-iscb-platform-core"
            ).loadKDString();
        }
    };

    /**
     * Default for kinds with no backing entity; getEntity passes this null on instead of falling
     * back to the type name.
     */
    protected String entity() {
        return null;
    }

    /**
     * Called by getEntity; by default ignores the number and uses the fixed entity, and only
     * EXE_APIF overrides it.
     */
    protected String entity(String number) {
        return entity();
    }

    /**
     * Default is an empty immutable map, so callers should not add to the result.
     */
    protected Map<String, Object> getExtInfo(String number, long defId, String tag) {
        return Collections.emptyMap();
    }

    /**
     * Abstract, so every constant must supply a label.
     */
    public abstract String label();

    /**
     * Any exception, such as an unknown or null type name or a failing entity(number), yields the
     * type string itself, while a known type with no entity yields null.
     */
    public static String getEntity(String type, String number) {
        try {
            return valueOf(type).entity(number);
        } catch (Exception e) {
            return type;
        }
    }

    /**
     * An unknown or null name comes back unchanged (null stays null), so stored types still show
     * as something readable.
     */
    public static String getLabel(String type) {
        try {
            return valueOf(type).label();
        } catch (Exception e) {
            return type;
        }
    }

    /**
     * Failures in valueOf or in building the info give an empty map instead of an exception.
     */
    public static Map<String, Object> getExtInfo(String type, String number, long defId, String tag) {
        try {
            return valueOf(type).getExtInfo(number, defId, tag);
        } catch (Exception e) {
            return Collections.emptyMap();
        }
    }

    /**
     * The ranges are split by the thresholds 1000, 60000 and 3600000 ms; each branch picks a
     * localized pattern by resource key and fills in one value.
     */
    public static String getTime(int millis) {
        // Below one second the value is shown as a Double with at least 0.1, so 0 or a negative
        // input shows as "0.1" and 250 shows as "250.0".
        if (millis < 1000) {
            return String.format(ResManager.loadKDString(

                    "%s 毫秒",
                    "TraceType_39",
                    "isc-iscb-platform-core"),
                    Double.valueOf(Math.max(millis, 0.1)));
        } else if (millis < 60000) {
            // One decimal place with grouping: 1500 gives "1.5" and 1000 gives "1.0".
            return String.format(ResManager.loadKDString(

                    "%s秒",
                    "TraceType_40",
                    "isc-iscb-platform-core"),
                    new DecimalFormat("#,###.0").format(millis / 1000.0));
        } else if (millis < 3600000) {
            // Minutes from 60000 up to 3600000 ms, so 90000 gives "1.5".
            return String.format(ResManager.loadKDString(

                    "%s分钟",
                    "TraceType_41",
                    "isc-iscb-platform-core"),
                    new DecimalFormat("#,###.0").format(millis / 60000.0));
        } else {
            // Hours for everything from 3600000 ms up, so 5400000 gives "1.5"; int millis caps
            // this at about 596.5 hours.
            return String.format(ResManager.loadKDString(

                    "%s小时",
                    "TraceType_42",
                    "isc-iscb-platform-core"),
                    new DecimalFormat("#,###.0").format(millis / 3600000.0));
        }
    }
}
