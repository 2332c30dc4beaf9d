/*
 * Runs one log-cleaning job over a list of table configurations and keeps its outcome in a
 * persisted clean record. processCleanJob first saves a record in the running state. It then hands
 * each table to the cleaner registered in Util, and adds deleted-row totals and success or failure
 * counts to the caller's AtomicInteger counters. Per-table results are collected by table name.
 * After the loop they are written back to the same record, together with the end time, the total
 * count and a JSON tag map whose keys are localized table labels.
 */
package kd.isc.iscb.platform.core.dc.log;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.IDService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;

public class LogCleanJobProcessor {

    /**
     * Tables are processed in config order, and a failure in one table does not stop the rest;
     * only a TaskCancelException ends the loop. The record's state starts as complete in memory,
     * and failed or cancelled overwrite it. Nothing resets it, so one failed table leaves the
     * whole job failed even if later tables succeed, unless a later cancel turns it into
     * cancelled.
     */
    public static void processCleanJob(CleanRequest cleanRequest, AtomicInteger successTableCount,
                                       AtomicInteger failedTableCount, AtomicInteger totalDeleteRow,
                                       String params) {
        DynamicObject log = createCleanRecord(params, cleanRequest.getCleanMode());
        // Keyed by table name, so a table listed twice in the config overwrites its earlier entry
        // here, while the counters still count both runs.
        Map<String, String> resultDesc = new HashMap<>(cleanRequest.getCleanConfig().size());
        for (Config config : cleanRequest.getCleanConfig()) {
            try {
                // Checked before each table, so a cancel request takes effect between tables; the
                // resulting exception is caught below like any other.
                SignalManager.checkCancelSignal();
                int count = cleanTable(config);
                totalDeleteRow.getAndAdd(count);
                // On success the value is the deleted row count as a string; for example, 1200
                // rows gives "1200".
                resultDesc.put(config.getTableName(), D.s(count));
                successTableCount.incrementAndGet();
            } catch (Exception e) {
                // On failure the value is the cascaded exception message instead of a count.
                resultDesc.put(config.getTableName(), StringUtil.getCascadeMessage(e));
                // Cancellation marks the record cancelled and ends the loop without counting this
                // table as failed; the remaining tables get no entry at all.
                if (e instanceof TaskCancelException) {
                    log.set("state", "cancelled");
                    break;
                }
                log.set("state", "failed");
                failedTableCount.incrementAndGet();
            }
        }
        // Runs after the loop on every path that does not throw, including cancel. It reads the
        // counters' current values, so counts the caller accumulated before this call are included
        // in the record.
        updateCleanRecord(log, totalDeleteRow.get(), failedTableCount.get(), resultDesc);
    }

    private static int cleanTable(Config config) {
        String tableName = config.getTableName();
        int keepDays = config.getKeepDays();
        CleanStatus cleanStatus = config.getCleanStatus();
        return Util.getLogCleaner(tableName).cleanTable(keepDays, cleanStatus);
    }

    /**
     * Saves the record immediately with state running, so a run in progress is visible. It then
     * sets state to complete only on the in-memory object, and the final save writes that value
     * unless processCleanJob replaced it with failed or cancelled. The params and the server id go
     * through StringUtil.trim with limits of 1500 and 100.
     */
    private static DynamicObject createCleanRecord(String params, String mode) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("isc_clear_log_record");
        log.set("id", IDService.get().genLongId());
        log.set("operatorid_id", RequestContext.get().getCurrUserId());
        log.set("start_time", new Timestamp(System.currentTimeMillis()));
        log.set("state", "running");
        log.set("clean_mode", mode);
        log.set("clean_log_param", StringUtil.trim(params, 1500));
        log.set("serverid", StringUtil.trim(NetUtil.getServerId(), 100));

        SaveServiceHelper.save(new DynamicObject[]{log});
        log.set("state", "complete");
        return log;
    }

    private static void updateCleanRecord(DynamicObject log,
                                          int totalDeleteRowCount,
                                          int failedTableCount,
                                          Map<String, String> cleanStateDescMap) {
        log.set("total_count", totalDeleteRowCount);
        log.set("end_time", new Timestamp(System.currentTimeMillis()));
        // The remark is set only when at least one table failed; a cancelled run with no failures
        // gets none.
        if (failedTableCount > 0) {
            log.set("remark", ResManager.loadKDString("查看清理结果可分析具体错误",
                    "LogCleanJobProcessor_0", "isc-iscb-platform-core"));
        }
        log.set("remark_tag", buildRemarkTag(cleanStateDescMap));
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    /**
     * Turns table-name keys into localized labels for display. Keys that are not listed keep the
     * raw table name, and the EAS event table is left out of the tag map entirely. The map is
     * serialized by Json.toString with true as its second argument.
     */
    private static String buildRemarkTag(Map<String, String> cleanStateDescMap) {
        Map<String, Object> tagMap = new HashMap<>(cleanStateDescMap.size());
        for (Map.Entry<String, String> entry : cleanStateDescMap.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if ("t_isc_attach_log".equals(key)) {
                tagMap.put(ResManager.loadKDString("附件集成日志",
                        "LogCleanJobProcessor_2", "isc-iscb-platform-core"), value);
            } else if ("t_iscb_biz_trace_tree".equals(key)) {
                tagMap.put(ResManager.loadKDString("集成云业务调用追溯",
                        "LogCleanJobProcessor_3", "isc-iscb-platform-core"), value);
            } else if ("t_isc_res_consume_stat".equals(key)) {
                tagMap.put(ResManager.loadKDString("脚本与值转换统计信息",
                        "LogCleanJobProcessor_4", "isc-iscb-platform-core"), value);
            } else if ("t_iscb_biz_execution".equals(key)) {
                tagMap.put(ResManager.loadKDString("单据消息任务",
                        "LogCleanJobProcessor_5", "isc-iscb-platform-core"), value);
            } else if ("t_isc_data_copy_execution".equals(key)) {
                tagMap.put(ResManager.loadKDString("执行结果",
                        "LogCleanJobProcessor_6", "isc-iscb-platform-core"), value);
            } else if ("t_isc_data_comp_exe_det".equals(key)) {
                tagMap.put(ResManager.loadKDString("数据对比日志",
                        "LogCleanJobProcessor_7", "isc-iscb-platform-core"), value);
            } else if ("t_iscb_apic_log".equals(key)) {
                tagMap.put(ResManager.loadKDString("集成API日志",
                        "LogCleanJobProcessor_8", "isc-iscb-platform-core"), value);
            } else if ("t_isc_operation_log".equals(key)) {
                tagMap.put(ResManager.loadKDString("操作日志",
                        "LogCleanJobProcessor_9", "isc-iscb-platform-core"), value);
            } else if ("t_isc_data_copy_exec_log".equals(key)) {
                tagMap.put(ResManager.loadKDString("执行日志",
                        "LogCleanJobProcessor_10", "isc-iscb-platform-core"), value);
            } else if ("t_isc_sf_waiting_data".equals(key)) {
                tagMap.put(ResManager.loadKDString("服务流程等待数据",
                        "LogCleanJobProcessor_11", "isc-iscb-platform-core"), value);
            } else if ("t_isc_data_copy_taskstage".equals(key)) {
                tagMap.put(ResManager.loadKDString("分批结果",
                        "LogCleanJobProcessor_12", "isc-iscb-platform-core"), value);
            } else if ("t_iscb_data_ts_log".equals(key)) {
                tagMap.put(ResManager.loadKDString("单据时间戳日志",
                        "LogCleanJobProcessor_13", "isc-iscb-platform-core"), value);
            } else if ("t_isc_call_api_log".equals(key)) {
                tagMap.put(ResManager.loadKDString("集成api日志（历史）",
                        "LogCleanJobProcessor_14", "isc-iscb-platform-core"), value);
            } else if ("t_isc_data_comp_exe".equals(key)) {
                tagMap.put(ResManager.loadKDString("对比结果",
                        "LogCleanJobProcessor_15", "isc-iscb-platform-core"), value);
            } else if ("t_iscb_log_clean_log".equals(key)) {
                tagMap.put(ResManager.loadKDString("日志清理记录",
                        "LogCleanJobProcessor_16", "isc-iscb-platform-core"), value);
            } else if ("t_iscb_mq_data_received".equals(key)) {
                tagMap.put(ResManager.loadKDString("消息队列接收",
                        "LogCleanJobProcessor_17", "isc-iscb-platform-core"), value);
            } else if ("t_isc_sf_proc_inst".equals(key)) {
                tagMap.put(ResManager.loadKDString("服务流程实例",
                        "LogCleanJobProcessor_18", "isc-iscb-platform-core"), value);
            } else if ("t_dbc_table_copy_log".equals(key)) {
                tagMap.put(ResManager.loadKDString("数据表复制执行日志",
                        "LogCleanJobProcessor_19", "isc-iscb-platform-core"), value);
            } else if (Util.EAS_EVENT_TABLE.equals(key)) {
                continue;
            } else if ("t_isc_mq_starter_log".equals(key)) {
                tagMap.put(ResManager.loadKDString("内部MQ集成日志",
                        "LogCleanJobProcessor_20", "isc-iscb-platform-core"), value);
            } else if ("t_iscb_con_evt_que".equals(key)) {
                tagMap.put(ResManager.loadKDString("事件触发日志",
                        "LogCleanJobProcessor_21", "isc-iscb-platform-core"), value);
            } else if ("t_isc_sf_proc_log".equals(key)) {
                tagMap.put(ResManager.loadKDString("服务流程日志",
                        "LogCleanJobProcessor_22", "isc-iscb-platform-core"), value);
            } else if ("t_iscb_mq_data_published".equals(key)) {
                tagMap.put(ResManager.loadKDString("消息队列发送",
                        "LogCleanJobProcessor_23", "isc-iscb-platform-core"), value);
            } else if ("t_iscb_bill_log_relation".equals(key)) {
                tagMap.put(ResManager.loadKDString("单据集成日志",
                        "LogCleanJobProcessor_24", "isc-iscb-platform-core"), value);
            } else if ("t_isc_attachment".equals(key)) {
                tagMap.put(ResManager.loadKDString("集成附件信息",
                        "LogCleanJobProcessor_25", "isc-iscb-platform-core"), value);
            } else {
                tagMap.put(key, value);
            }
        }
        return Json.toString(tagMap, true);
    }

}
