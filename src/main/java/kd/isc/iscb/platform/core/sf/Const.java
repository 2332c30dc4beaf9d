/*
 * Holds shared string keys in one interface: field and entry names, form identifiers, runtime
 * property names, filter entry columns and flow editor action names. Interface fields are
 * implicitly `public static final`, and each one here is a compile-time constant. Java inlines
 * such a constant into every class that references it, so a changed value only reaches classes
 * that are recompiled. The values are case sensitive: a few are upper case, such as "INIT_MODE",
 * "ENTITY" and "CURRENT_TOTAL_COUNT", while most are lower case. `TYPE` and `ELEMENT_TYPE` hold
 * the same value.
 */
package kd.isc.iscb.platform.core.sf;

public interface Const {
    
    String DEFINE_JSON_TAG = "define_json_tag";
    
    /**
     * The value omits the `RUNTIME_PROP_` prefix of the constant name, so the key in use is just
     * "NO_PROC_INST".
     */
    String RUNTIME_PROP_NO_PROC_INST = "NO_PROC_INST";
    
    /**
     * 节点列表字段
     */
    String SAVE_STATE_ON_SUCCESS = "save_state_on_success";

    /**
     * 节点列表字段
     */
    String WAIT_FOR_ON_FAILED = "wait_for_on_failed";

    /**
     * 节点列表字段
     */
    String WAIT_FOR_PREMISE = "wait_for_premise";

    /**
     * The value is the single lower-case word "btnok", with no separator.
     */
    String BTN_OK = "btnok";

    /**
     * 节点编号字符串常量
     */
    String FLOW = "flow";

    /**
     * 节点编号字符串常量
     */
    String FLOW_ID = "flow_id";

    /**
     * 节点编号字符串常量
     */
    String RELEASED_ID = "released_id";

    /**
     * 节点编号字符串常量
     */
    String ID = "id";

    /**
     * 节点编号字符串常量
     */
    String SEQ = "seq";

    /**
     * 节点编号字符串常量
     */
    String TITLE = "title";

    /**
     * 节点编号字符串常量
     */
    String SUB_FLOW = "sub_flow";

    /**
     * 节点编号字符串常量
     */
    String CONDITION = "condition";

    /**
     * 节点编号字符串常量
     */
    String WAITING_SCHEDULE = "waiting_schedule";

    /**
     * 节点编号字符串常量
     */
    String SCRIPT = "script";

    /**
     * 节点编号字符串常量
     */
    String IS_SUB_FLOW = "is_sub_flow";

    /**
     * 节点编号字符串常量
     */
    String SUB_ID = "sub_id";

    /**
     * 节点编号字符串常量
     */
    String VERSION = "version";

    /**
     * 节点编号字符串常量
     */
    String IS_OUTPUT = "is_output";

    /**
     * 节点编号字符串常量
     */
    String IS_INPUT = "is_input";

    /**
     * 节点编号字符串常量
     */
    String DEFAULT_VALUE = "default_value";

    /**
     * 节点编号字符串常量
     */
    String IS_ARRAY = "is_array";

    /**
     * 节点编号字符串常量
     */
    String TYPE = "type";

    /**
     * 节点编号字符串常量
     */
    String NAME = "name";

    /**
     * 节点编号字符串常量
     */
    String CATEGORY = "category";

    /**
     * 节点编号字符串常量
     */
    String DIAGRAM = "diagram";

    /**
     * 节点编号字符串常量
     */
    String RESOURCES = "resources";

    /**
     * 节点编号字符串常量
     */
    String VARIABLES = "variables";

    /**
     * 节点编号字符串常量
     */
    String PROC_DIGEST = "proc_digest";
    
    /**
     * 初始化模式
     */
    String INIT_MODE = "INIT_MODE";

    /**
     * 日志级别
     */
    String LOG_LEVEL = "loglevel";

    /**
     * 可编辑
     */
    String EDITABLE = "editable";

    /**
     * 地址资源中表示资源数量
     */
    String COUNT = "count";

    /**
     * 方案涉及的控件：trans
     */
    String TRANS = "trans";
    
    /**
     * Has no descriptive comment, unlike most neighbours; the value equals the constant name in
     * lower case.
     */
    String ACTS = "acts";

    /**
     * 方案涉及的编辑器
     */
    String CTRL_EDITOR = "editor";

    /**
     * 图形元素的类型
     */
    String ELEMENT_TYPE = "type";

    /**
     * 图形定义数据
     */
    String DEFINE = "define";

    /**
     * 节点列表字段
     */
    String NODES = "nodes";

    /**
     * 节点列表字段
     */
    String LINKS = "links";

    /**
     * Upper case, unlike `NUMBER` and most other keys, so it does not match a lower-case "entity"
     * key.
     */
    String ENTITY = "ENTITY";

    /**
     * 状态
     */
    String STATE = "state";

    /**
     * 上下文
     */
    String CONTEXT_TAG = "context_tag";

    String NUMBER = "number";

    /**
     * 源变量
     */
    String SRC_VAR = "src_var";

    /**
     * 目标变量
     */
    String TAR_VAR = "tar_var";

    /**
     * 方案运行时变量
     */
    String EXECUTION_VAR = "execution_var";

    /**
     * 根据该变量结果判断流程走向
     */
    String STATE_VAR = "state_var";

    /**
     * 源数据集
     */
    String SOURCE_SHEMA = "source_schema";

    /**
     * 目标数据集
     */
    String TARGET_SCHEMA = "target_schema";

    /**
     * 错误类型
     */
    String ERROR_TYPE = "error_type";

    /**
     * 映射方案
     */
    String DATA_COPY = "data_copy";

    /**
     * 数据类型
     */
    String DATA_TYPE = "data_type";

    /**
     * Holds the same value as `DATA_SCHEMA` further down, so both constants name one key; changing
     * either value alone would split them.
     */
    String DATASCHEMA = "data_schema";

    /**
     * 业务事件
     */
    String BILLEVENTS = "bill_events";

    /**
     * 变量值，方案执行时输入变量
     */
    String VARIABLES_VALUE = "variables_value";

    /**
     * 表单标识
     */
    String ISC_SERVICE_FLOW = "isc_service_flow";

    /**
     * 新建方案标识
     */
    String ISC_SERVICE_FLOW_R = "isc_service_flow_r";

    /**
     * 表单标识
     */
    String ISC_SERVICE_FLOW_EDITORV2 = "isc_service_flow_editorv2";

    /**
     * 表单标识
     */
    String ISC_SF_BLOCK_EDITORV2 = "isc_sf_block_editorv2";

    /**
     * 表单标识
     */
    String ISC_METADATA_SCHEMA = "isc_metadata_schema";

    /**
     * From here on, most constants have no descriptive comment, and each value is the constant
     * name in lower case unless noted.
     */
    String FULL_NUMBER = "full_number";
    String DESCRIPTION = "description";
    String FIELD = "field";
    String DATA_SCHEMA = "data_schema";
    String PROXY_USER = "proxy_user";
    String START_TIME = "start_time";
    String END_TIME = "end_time";
    String CRON_EXPR = "cron_expr";
    String INTERVAL = "interval";
    /**
     * `VALUE_CONVER_RULE` and `ISC_VALUE_CONVER_RULE` differ only by the `isc_` prefix of their
     * values.
     */
    String VALUE_CONVER_RULE = "value_conver_rule";

    String ISC_VALUE_CONVER_RULE = "isc_value_conver_rule";
    //邮件 字段
    String TARGET_SYSTEM = "target_system";
    String NOTICE_METHOD = "notice_method";
    String MSG_TITLE = "msg_title";
    String MSG_CONTENT = "msg_content";
    String RECIPIENT = "recipient";
    /**
     * "notifytype" has no underscore, unlike `NOTICE_METHOD`'s "notice_method".
     */
    String NOTIFYTYPE = "notifytype";
    //地址
    String RECIPIENT_NOTERP = "recipient_noterp";
    /**
     * The ERP and non-ERP variable keys differ only in their suffix, "_erp" versus "_noterp".
     */
    String RECIPIENTVAR_ERP = "recipientvar_erp";
    String RECIPIENTVAR_NOTERP = "recipientvar_noterp";

    String ISC_TYPE_SIMPLE_VALUE = "isc_type_simple_value";
    String SELECTOR_ENTRY = "selector_entry";
    /**
     * Lower-case counterpart in spirit to `RUNTIME_PROP_NO_PROC_INST`, but the two values share no
     * text.
     */
    String PROC_INST_ID = "proc_inst_id";
    // 数据集合节点输出变量-标签
    String TAG = "$tag";
    // 变量赋值节点确认
    String ASSIGNMENT_VAR = "assignment_var";
    // 数据复制节点运行时（映射方案）
    String ISC_DATA_COPY = "isc_data_copy";
    /**
     * Built on the `ISC_DATA_COPY` value with a "_trigger" suffix, written out literally rather
     * than by concatenation.
     */
    String ISC_DATA_COPY_TRIGGER = "isc_data_copy_trigger";
    String MQ_SUBSCRIBER = "mq_subscriber";
    //实例跟踪
    String ISC_SF_PROC_INST = "isc_sf_proc_inst";
    String ISC_MQ_SUBSCRIBER = "isc_mq_subscriber";
    String DATA_SOURCE = "data_source";
    String FILTER_TYPE = "filter_type";
    String ISC_APIC_FOR_EXTERNAL_API = "isc_apic_for_external_api";
    String DISABLE_TRACE = "disable_trace";
    String PRIORITY = "priority";
    String ISC_MQ_PUBLISHER = "isc_mq_publisher";
    String ISC_DATA_COMP = "isc_data_comp";
    /**
     * `ACT_LIST` ("act_list") and `ACTS` ("acts") are different keys.
     */
    String ACT_LIST = "act_list";
    // 请求参数变量的取值
    String GET_PROPERTY = "get_property";
    String AUTO_SAVE_TIME = "auto_save_time";
    String FIXED = "fixed";
    String RPA_FLOW_LIST = "rpa_flow_list";
    String RPA_FLOW_ID = "rpa_flow_id";
    String RPA_TASK_ID = "rpa_task_id";
    /**
     * The value "log_record_count" lacks the `max_` prefix the constant name suggests.
     */
    String MAX_LOG_RECORD_COUNT = "log_record_count";
    /**
     * Upper case like `INIT_MODE`, so it does not match "current_total_count".
     */
    String CURRENT_TOTAL_COUNT = "CURRENT_TOTAL_COUNT";
    String EXE_JOB_USER = "exe_job_user";
    String ISC_USER_DEFINED_EVENT = "isc_user_defined_event";
    /**
     * Concatenation of two constants is still a compile-time constant, giving
     * "isc_user_defined_event/" with a trailing slash; it follows `ISC_USER_DEFINED_EVENT`
     * automatically when that value changes.
     */
    String ISC_USER_DEFINED_EVENT_PREFIX = ISC_USER_DEFINED_EVENT + "/";
    String RESULT_IS_MAP = "resultismap";
    String IS_SAFE_MODE = "is_safe_mode";
    String JOB_MUTEX_ID = "job_mutex_id";
    String ISC_APIC_WEBAPI = "isc_apic_webapi";
    /**
     * Upper case, like `INIT_MODE` and `ENTITY`.
     */
    String INLINE_SUB_FLOW = "INLINE_SUB_FLOW";
    /**
     * These filter entry keys share the `filter_` prefix and are listed in no particular order.
     */
    String FILTER_ENTRIES = "filter_entries";
    String FILTER_LINK = "filter_link";
    String FILTER_RIGHT_BRACKET = "filter_right_bracket";
    String FILTER_VALUE_FIXED = "filter_value_fixed";
    String FILTER_COMPARE = "filter_compare";
    String FILTER_LABEL = "filter_label";
    String FILTER_LEFT_BRACKET = "filter_left_bracket";
    /**
     * The value is "filter_column", not "filter_field", so a text search for the key will not show
     * the constant name.
     */
    String FILTER_FIELD = "filter_column";
    String FILTER_VALUE = "filter_value";

    /**
     * These two keys differ only in "cell" versus "prop".
     */
    String FLOW_OPEN_CELL_PARAMS = "flow_open_cell_params";
    String FLOW_OPEN_PROP_PARAMS = "flow_open_prop_params";

    String SHOW_HELP = "show_help";

    /**
     * The three inner page-id keys share the `flow_inner_` prefix and the `_page_id` suffix.
     */
    String FLOW_INNER_CONTAINER_PAGE_ID = "flow_inner_container_page_id";
    String FLOW_INNER_PROPERTY_PAGE_ID = "flow_inner_property_page_id";
    String FLOW_INNER_NODE_OR_LINK_CONFIG_PAGE_ID = "flow_inner_node_or_link_config_page_id";

    String FLOW_START_SAVE_PROCESS = "flow_start_save_process";
    /**
     * The value is just "auto_save". Like the values through `FLOW_AUTO_SAVE_SCRIPT`, it drops the
     * `flow_` prefix that the constant names carry, while the values from
     * `FLOW_AUTO_SAVE_CELL_PARAMS` on keep it.
     */
    String FLOW_AUTO_SAVE_CELL = "auto_save";
    String FLOW_SWITCH_TAB = "switch_tab";
    String FLOW_AUTO_SAVE_PROP = "auto_save_prop";
    String FLOW_AUTO_SAVE_AND_SAVE = "auto_save_and_save";
    String FLOW_AUTO_SAVE_AND_QUIT = "auto_save_and_quit";
    String FLOW_AUTO_SAVE_PROP_AND_SAVE = "auto_save_prop_and_save";
    String FLOW_AUTO_SAVE_PROP_AND_QUIT = "auto_save_prop_and_quit";
    String FLOW_AUTO_SAVE_VALIDATE = "auto_save_validate";
    String FLOW_AUTO_SAVE_SCRIPT = "auto_save_script";
    String FLOW_AUTO_SAVE_CELL_PARAMS = "flow_auto_save_cell_params";
    String FLOW_INNER_OPEN_CELL_PARAMS = "flow_inner_open_cell_params";
    String FLOW_INNER_ACTIVE_TAB = "flow_inner_active_tab";
    String FLOW_AUTO_SAVE_TRIGGER = "flow_auto_save_trigger";

    /**
     * These view keys also drop the `flow_open_inner_scene_` part of their names; only the
     * trailing words appear in the values.
     */
    String FLOW_OPEN_INNER_SCENE_VIEW_PROP = "view_property";
    String FLOW_OPEN_INNER_SCENE_VIEW_PROP_AND_NODE = "view_prop_and_node";
    String FLOW_OPEN_INNER_SCENE_VIEW_NODE_OR_LINK = "view_node_or_link";
}
