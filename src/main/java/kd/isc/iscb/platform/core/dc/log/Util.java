/*
 * Holds the registry that maps each cleanable table name to its LogCleaner, plus readers for
 * cleaning settings. The registry is a static HashMap filled once in the static initializer.
 * LogCleanJobProcessor looks up cleaners through getLogCleaner, which turns a missing entry into a
 * business exception instead of returning null. getSchJobKeepDays reads retention days from one
 * scheduled job's parameter JSON, and getCleanConfigFromAppParams extracts the cleanup policy keys
 * from the application parameters.
 */
package kd.isc.iscb.platform.core.dc.log;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.isc.iscb.platform.core.app.AppParameterServiceHelper;
import kd.isc.iscb.platform.core.dc.log.cleaner.ApicLogCleaner;
import kd.isc.iscb.platform.core.dc.log.cleaner.AttachLogCleaner;
import kd.isc.iscb.platform.core.dc.log.cleaner.AttachmentCleaner;
import kd.isc.iscb.platform.core.dc.log.cleaner.BillLogRelationCleaner;
import kd.isc.iscb.platform.core.dc.log.cleaner.BizExecutionCleaner;
import kd.isc.iscb.platform.core.dc.log.cleaner.BizTraceTreeCleaner;
import kd.isc.iscb.platform.core.dc.log.cleaner.CallApicLogCleaner;
import kd.isc.iscb.platform.core.dc.log.cleaner.DataCompExeCleaner;
import kd.isc.iscb.platform.core.dc.log.cleaner.DataCompExeDetCleaner;
import kd.isc.iscb.platform.core.dc.log.cleaner.DataCopyExecLogCleaner;
import kd.isc.iscb.platform.core.dc.log.cleaner.DataCopyExecutionCleaner;
import kd.isc.iscb.platform.core.dc.log.cleaner.DataCopyTaskstageCleaner;
import kd.isc.iscb.platform.core.dc.log.cleaner.DataTsLogCleaner;
import kd.isc.iscb.platform.core.dc.log.cleaner.EasEventLogCleaner;
import kd.isc.iscb.platform.core.dc.log.cleaner.EventBindLogDataCleaner;
import kd.isc.iscb.platform.core.dc.log.cleaner.LogCleanRecordCleaner;
import kd.isc.iscb.platform.core.dc.log.cleaner.MqDataPublishedCleaner;
import kd.isc.iscb.platform.core.dc.log.cleaner.MqDataReceivedCleaner;
import kd.isc.iscb.platform.core.dc.log.cleaner.MqStarterLogCleaner;
import kd.isc.iscb.platform.core.dc.log.cleaner.OperationLogCleaner;
import kd.isc.iscb.platform.core.dc.log.cleaner.ProcessInstLogCleaner;
import kd.isc.iscb.platform.core.dc.log.cleaner.ProcessLogCleaner;
import kd.isc.iscb.platform.core.dc.log.cleaner.ResConsumeStatCleaner;
import kd.isc.iscb.platform.core.dc.log.cleaner.SfWaitingDataCleaner;
import kd.isc.iscb.platform.core.dc.log.cleaner.TableCopyLogCleaner;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

/**
 * @description 日志清理工具类
 */
public class Util {

    /**
     * Public and mutable, so entries added after class load change which tables getLogCleaner
     * accepts. Keys must match the table names used in clean configs exactly, because lookup is a
     * plain case-sensitive map get.
     */
    public static Map<String, LogCleaner> logCleaners = new HashMap<>();

    /**
     * Registered like the other tables, but buildRemarkTag skips it, so its result never appears
     * in the clean record's remark tag.
     */
    public static final String EAS_EVENT_TABLE = "t_isc_eas_con_evt_que_p";

    static {
        logCleaners.put("t_iscb_con_evt_que", new EventBindLogDataCleaner());
        logCleaners.put("t_iscb_apic_log", new ApicLogCleaner());
        logCleaners.put("t_isc_call_api_log", new CallApicLogCleaner());
        logCleaners.put("t_isc_attach_log", new AttachLogCleaner());
        logCleaners.put("t_isc_data_copy_execution", new DataCopyExecutionCleaner());
        logCleaners.put("t_isc_data_copy_exec_log", new DataCopyExecLogCleaner());
        logCleaners.put("t_isc_data_copy_taskstage", new DataCopyTaskstageCleaner());
        logCleaners.put("t_iscb_bill_log_relation", new BillLogRelationCleaner());
        logCleaners.put("t_isc_attachment", new AttachmentCleaner());
        logCleaners.put("t_iscb_data_ts_log", new DataTsLogCleaner());
        logCleaners.put("t_iscb_biz_trace_tree", new BizTraceTreeCleaner());
        logCleaners.put("t_dbc_table_copy_log", new TableCopyLogCleaner());
        logCleaners.put("t_iscb_mq_data_published", new MqDataPublishedCleaner());
        logCleaners.put("t_iscb_mq_data_received", new MqDataReceivedCleaner());
        logCleaners.put("t_iscb_biz_execution", new BizExecutionCleaner());
        logCleaners.put("t_isc_sf_proc_log", new ProcessLogCleaner());
        logCleaners.put("t_isc_sf_proc_inst", new ProcessInstLogCleaner());
        logCleaners.put("t_isc_mq_starter_log", new MqStarterLogCleaner());
        logCleaners.put("t_isc_data_comp_exe_det", new DataCompExeDetCleaner());
        logCleaners.put("t_isc_data_comp_exe", new DataCompExeCleaner());
        logCleaners.put("t_isc_sf_waiting_data", new SfWaitingDataCleaner());
        logCleaners.put("t_isc_operation_log", new OperationLogCleaner());
        logCleaners.put("t_isc_res_consume_stat", new ResConsumeStatCleaner());
        logCleaners.put("t_iscb_log_clean_log", new LogCleanRecordCleaner());
        logCleaners.put(EAS_EVENT_TABLE, new EasEventLogCleaner());
    }

    /**
     * Throws IscBizException with a localized message naming the table when no cleaner is
     * registered; processCleanJob catches this and records the table as failed.
     */
    public static LogCleaner getLogCleaner(String tableName) {
        LogCleaner cleaner = logCleaners.get(tableName);
        if (cleaner == null) {
            throw new IscBizException(String.format(ResManager.loadKDString("未定义数据表%s的清理器",
                    "LogCleanJobProcessor_1", "isc-iscb-platform-core"), tableName));
        }
        return cleaner;
    }

    /**
     * Reads the fparams column of one fixed t_sch_job row on a basedata connection and parses it
     * as JSON. It returns 7 only when parsing yields null; otherwise it converts keep_days with
     * D.i. The connection is closed in finally.
     */
    public static int getSchJobKeepDays() {
        Connection cn = TX.__getConnection("basedata", true);
        try {
            String sql = "select fparams from t_sch_job where fid='067CRZKD+/A5';";
            String paramsStr = D.s(DbUtil.executeScalar(cn, sql));
            Map<String, Object> tempMap = (Map<String, Object>) Json.toObject(paramsStr);
            if (tempMap == null) {
                return 7;
            }
            return D.i(tempMap.get("keep_days"));
        } finally {
            DbUtil.close(cn);
        }
    }

    /**
     * Returns an empty map when the isc_log_cleanup_policy parameter is absent or parses to null.
     * Otherwise all five keys are put, with null values for any key the JSON lacks, so callers
     * should test values rather than containsKey.
     */
    public static Map<String, Object> getCleanConfigFromAppParams() {
        Map<String, Object> params = AppParameterServiceHelper.getAllParameters();
        Map<String, Object> map = new HashMap<>();
        Object o = params.get("isc_log_cleanup_policy");
        if (o != null) {
            Map<String, Object> json = (Map<String, Object>) Json.toObject(D.s(o));
            if (json != null) {
                map.put("data_copy_days", json.get("data_copy_days"));
                map.put("mq_days", json.get("mq_days"));
                map.put("api_days", json.get("api_days"));
                map.put("sf_days", json.get("sf_days"));
                map.put("cron_expr", json.get("cron_expr"));
            }
        }
        return map;
    }

}
