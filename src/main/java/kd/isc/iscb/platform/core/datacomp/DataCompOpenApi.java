/*
 * Runs data comparison schemes on request and compensates their results, returning result maps
 * that carry success and a message instead of throwing for most failures. doComp and syncDoComp
 * share one path: load the scheme by number, require it enabled, require a value for every
 * declared parameter, and create an execution. doComp then starts that execution, while syncDoComp
 * runs it on the calling thread and reads the saved execution back. getExecutionState reports an
 * execution's counters by number or id. compensateExecution compensates whole executions one by
 * one, while compensateByExeDetail checks up to 100 detail log ids, groups them by execution and
 * records one outcome per log id.
 */
package kd.isc.iscb.platform.core.datacomp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.cache.data.DataCopySchema;
import kd.isc.iscb.platform.core.cache.data.DataCopyTrigger;
import kd.isc.iscb.platform.core.datacomp.param.DataCompSchema;
import kd.isc.iscb.platform.core.datacomp.util.CompensateUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

public class DataCompOpenApi {
    private static final Log logger = LogFactory.getLog(DataCompOpenApi.class);

    /**
     * dataCompNumber is put first, so even a failed call reports which scheme was asked for. Any
     * Throwable from loading, checking, creating or starting is turned into success=false by
     * setError. On success only executionNumber is returned; unlike syncDoComp, no counters are
     * read back.
     */
    public static Map<String, Object> doComp(String dataCompNumber, Map<String, Object> params) {
        Map<String, Object> result = new HashMap<>();
        try {
            result.put("dataCompNumber", dataCompNumber);
            DynamicObject comp = getComp(dataCompNumber);
            checkEnable(dataCompNumber, comp);
            checkParams(comp, params);
            DynamicObject execution = DataCompTask.create(comp, params, DataCompTask.InitType.MICRO_ASYN);
            // A null execution from create is reported as the scheme already running, so this
            // check has to come before start.
            checkRunningExecution(execution);
            DataCompTask.start(execution);
            result.put("executionNumber", execution.getString("number"));
            result.put("success", Boolean.TRUE);
            result.put("msg", ResManager.loadKDString("提交任务成功。", "DataCompOpenApi_3", "isc-iscb-platform-core"));
        } catch (Throwable e) {
            setError(result, e);
        }
        return result;
    }

    private static void checkRunningExecution(DynamicObject execution) {
        if (execution == null) {
            String tips = ResManager.loadKDString("该方案正在执行，必须结束后才能再次执行。", "DataCompOpenApi_2", "isc-iscb-platform-core");
            throw new KDException(tips);
        }
    }

    /**
     * Null params count as empty, so a scheme that declares any parameter fails. Only the presence
     * of each declared name is checked: a null value still passes and extra keys are ignored. For
     * example, declared a and b with {a:1} fails on b.
     */
    private static void checkParams(DynamicObject comp, Map<String, Object> params) {
        params = params == null ? new HashMap<>() : params;
        DynamicObjectCollection compParamsEntries = comp.getDynamicObjectCollection("params_entryentity");
        for (DynamicObject compParam : compParamsEntries) {
            String name = compParam.getString("param_name");
            if (!params.containsKey(name)) {
                String tips = ResManager.loadKDString("对比方案参数（%s）需要传值", "DataCompOpenApi_1", "isc-iscb-platform-core", name);
                throw new KDException(tips);
            }
        }
    }

    private static DynamicObject getComp(String dataCompNumber) {
        return DataCompSchema.getByNumber(dataCompNumber);
    }

    /**
     * Keys already set, such as dataCompNumber, are kept. Only success and msg are overwritten,
     * with msg holding StringUtil.toString of the exception.
     */
    private static void setError(Map<String, Object> result, Throwable e) {
        result.put("success", Boolean.FALSE);
        String s = StringUtil.toString(e);
        result.put("msg", s);
    }

    /**
     * Same checks as doComp, but DataCompThread.run is called directly, so the call returns only
     * after that run ends. The execution is then reloaded by id so the counters under execution
     * reflect the finished run.
     */
    public static Map<String, Object> syncDoComp(String dataCompNumber, Map<String, Object> params) {
        Map<String, Object> result = new HashMap<>();
        try {
            result.put("dataCompNumber", dataCompNumber);
            DynamicObject comp = getComp(dataCompNumber);
            checkEnable(dataCompNumber, comp);
            checkParams(comp, params);
            DynamicObject execution = DataCompTask.create(comp, params, DataCompTask.InitType.MICRO_SYNC);
            checkRunningExecution(execution);
            long id = D.l(execution.getPkValue());
            DataCompThread compThread = new DataCompThread(id);
            compThread.run();
            result.put("executionNumber", execution.getString("number"));
            DynamicObject exe = BusinessDataServiceHelper.loadSingle(id, "isc_data_comp_exe");
            result.put("execution", getExecution(exe));
            result.put("success", Boolean.TRUE);
            result.put("msg", ResManager.loadKDString("任务执行成功", "DataCompOpenApi_4", "isc-iscb-platform-core"));
        } catch (Throwable e) {
            setError(result, e);
        }
        return result;
    }

    /**
     * A scheme fails here unless D.x of its enable field is true, and this happens before any
     * execution is created.
     */
    private static void checkEnable(String dataCompNumber, DynamicObject comp) {
        if (!D.x(comp.get("enable"))) {
            String tips = String.format(ResManager.loadKDString("当前数据对比方案（%s）未启用，请启用后再执行。", "DataCompOpenApi_6", "isc-iscb-platform-core"), dataCompNumber);
            throw new KDException(tips);
        }
    }

    /**
     * The keys copied here match the field lists selected by both getExecutionState overloads, so
     * a field added here must also be added to those lists.
     */
    private static Map<String, Object> getExecution(DynamicObject exe) {
        Map<String, Object> map = new HashMap<>();
        map.put("number", exe.get("number"));
        map.put("id", exe.getPkValue());
        map.put("state", exe.get("state"));
        map.put("strategy", exe.get("strategy"));
        map.put("source_count", exe.get("source_count"));
        map.put("tar_no_exist_count", exe.get("tar_no_exist_count"));
        map.put("tar_no_syn_count", exe.get("tar_no_syn_count"));
        map.put("execute_count", exe.get("execute_count"));
        map.put("failed_count", exe.get("failed_count"));
        map.put("start_time", exe.get("start_time"));
        map.put("end_time", exe.get("end_time"));
        map.put("modifytime", exe.get("modifytime"));
        return map;
    }

    //获取执行方案执行状态
    public static Map<String, Object> getExecutionState(String execution_number) {
        QFilter filter = new QFilter("number", "=", execution_number);
        DynamicObject exe = BusinessDataServiceHelper.loadSingle("isc_data_comp_exe", "id,number,state,strategy,source_count,tar_no_exist_count,tar_no_syn_count,execute_count,failed_count,start_time,end_time,modifytime", new QFilter[]{filter});
        // An unknown number does not throw. It returns a two-key map with execution_number and
        // remark, so callers should expect no state key in that case.
        if (exe != null) {
            return getExecution(exe);
        } else {
            Map<String, Object> result = new HashMap<>(2);
            result.put("execution_number", execution_number);
            result.put("remark", String.format(ResManager.loadKDString("未查到执行结果编码为[%s]的记录。", "DataCompOpenApi_5", "isc-iscb-platform-core"), execution_number));
            return result;
        }
    }

    //获取执行方案执行状态
    public static Map<String, Object> getExecutionState(long executionId) {
        // Loads by primary key with the same field list. doCompensateByExe merges this map into
        // its own result.
        DynamicObject exe = BusinessDataServiceHelper.loadSingle(executionId, "isc_data_comp_exe", "id,number,state,strategy,source_count,tar_no_exist_count,tar_no_syn_count,execute_count,failed_count,start_time,end_time,modifytime");
        return getExecution(exe);
    }


    /**
     * 微服务批量补偿比对方案
     *
     * @param executions 执行结果List
     */
    public static Map<String, Object> compensateExecution(List<Long> executions) {
        // Each id is compensated on its own and keyed by its string form. Failures are caught
        // inside doCompensateByExe, so later ids still run. A duplicate id is compensated again,
        // and its later result replaces the earlier one.
        Map<String, Object> result = new HashMap<>(executions.size());
        for (long exeId : executions) {
            Map<String, Object> res = doCompensateByExe(exeId);
            result.put(D.s(exeId), res);
        }
        return result;
    }

    /**
     * Only data_comp_id is read from the execution. On success, the fresh counters from
     * getExecutionState are merged into the success/description map. On any Throwable, the error
     * is logged with the execution id and returned as success=false with the cascade message.
     */
    private static Map<String, Object> doCompensateByExe(long exeId) {
        try {
            DynamicObject exe = QueryServiceHelper.queryOne("isc_data_comp_exe", "data_comp_id", new QFilter("id", "=", exeId).toArray());
            if (exe == null) {
                return wrapCompstResult(false, "The data comparison execution does not exist.");
            }
            long dataCompId = exe.getLong("data_comp_id");
            CompensateUtil.execute(dataCompId, exeId, null);
            Map<String, Object> map = wrapCompstResult(true, "The data compensate success");
            map.putAll(getExecutionState(exeId));
            return map;
        } catch (Throwable error) {
            logger.error("微服务批量执行对比结果补偿出现异常，异常的执行结果id为：" + exeId, error);
            return wrapCompstResult(false, StringUtil.getCascadeMessage(error));
        }
    }

    private static Map<String, Object> wrapCompstResult(boolean success, String desc) {
        Map<String, Object> map = new HashMap<>();
        map.put("success", success);
        map.put("description", desc);
        return map;
    }

    /**
     * 根据执行明细数据进行补偿，入参数量上限100条
     */
    public static Map<String, Object> compensateByExeDetail(List<Long> logIdList) {
        // Unlike the other entry points, both input checks here throw instead of returning a
        // failure map.
        if (logIdList.size() > 100) {
            String message = ResManager.loadKDString("需要补偿的日志数量不能超过100条。", "DataCompOpenApi_11", "isc-iscb-platform-core");
            throw new IllegalStateException(message);
        }
        //校验入参
        Map<String, Object> result = new HashMap<>(logIdList.size());
        List<String> states = Arrays.asList("N", "F");
        // Only logs in state N or F match. The size check below therefore rejects the whole batch
        // if any id is in another state or does not exist. For example, 5 ids with one in state S
        // gives 4 rows and an exception. Duplicate ids also fail, because the query returns each
        // row once.
        QFilter filter = new QFilter("id", "in", logIdList).and("compensate_state", "in", states);
        DynamicObjectCollection logs = QueryServiceHelper.query("isc_data_comp_exe_det", "id,compensate_state,src_pk,data_comp_exe", filter.toArray());
        if (logs.size() != logIdList.size()) {
            String message = ResManager.loadKDString("有部分数据不能补偿或已补偿成功，请重新传入需要补偿的数据。", "DataCompOpenApi_12", "isc-iscb-platform-core");
            throw new IllegalStateException(message);
        }
        //按执行结果ID进行分组
        Map<Long, List<DynamicObject>> exeGroupMap = groupLogByExecution(logs, result);
        //根据执行结果进行分组补偿
        for (Map.Entry<Long, List<DynamicObject>> entry : exeGroupMap.entrySet()) {
            long exeId = entry.getKey();
            List<DynamicObject> logList = entry.getValue();
            List<Long> idList = getLogIdList(logList);
            List<Object> srcPklist = getSrcPk(logList);
            doDetailLogCompensateByExe(exeId, idList, srcPklist, result);
        }
        return result;
    }

    /**
     * Derives the source primary key from the schema that matches the scheme's trigger kind,
     * compensates the listed source keys and records an outcome for every log id. It then adds the
     * success count to execute_count. A missing primary key marks every log failed and returns
     * before the count update. An exception logs the error against the execution and marks every
     * log failed.
     */
    private static void doDetailLogCompensateByExe(long exeId, List<Long> idList, List<Object> srcPklist, Map<String, Object> result) {
        // The execution is loaded before the try, so the catch block can use its number and
        // primary key.
        DynamicObject dataCompExe = BusinessDataServiceHelper.loadSingle("isc_data_comp_exe", "data_comp,execute_count,number", new QFilter[]{new QFilter("id", "=", exeId)});
        //执行补偿,获取执行日志
        try {
            DynamicObject data_comp = (DynamicObject) dataCompExe.get("data_comp");
            DynamicObject comp = DataCompSchema.get(D.l(data_comp.getPkValue()));
            //触发方案
            Object trigger = comp.get("trigger");
            //前置任务/中间表方案
            Object dataCopyTrigger = comp.get("data_copy_trigger");

            DynamicObject schema = null;
            String primaryKey;
            // data_copy_trigger takes precedence over trigger, and the standard data_copy_id is
            // used only when neither is set. Only the trigger-schema branch uses
            // getPrimaryKeyByTriggerSchema.
            if (dataCopyTrigger != null) {
                //中间表触发方案
                schema = DataCopyTrigger.get(D.l(comp.get("data_copy_trigger_id")));
                primaryKey = CompensateUtil.getPrimaryKeyByTriggerSchema(schema);
            } else if (trigger != null) {
                //前置任务方案
                schema = DataCopySchema.get(D.l(comp.get("trigger_id")));
                primaryKey = CompensateUtil.getPrimaryKey(schema);
            } else {
                //标准方案
                schema = DataCopySchema.get(D.l(comp.get("data_copy_id")));
                primaryKey = CompensateUtil.getPrimaryKey(schema);
            }
            if (primaryKey == null) {
                String tips = ResManager.loadKDString("执行补偿时没有获取到源对象的主键字段，（需要利用主键字段过滤源单数据），请检查集成对象的属性是否同步了主键字段。", "DataCompOpenApi_8", "isc-iscb-platform-core");
                setCompstResult(false, idList, result, tips);
                return;
            }
            int sucCount = CompensateUtil.executeDataCompst(exeId, primaryKey, srcPklist, schema);
            // With 3 source keys and 3 successes, every log gets the same success message. With 2
            // successes, each log's stored state is reread instead.
            if (sucCount == srcPklist.size()) {
                String tips = ResManager.loadKDString("补偿完成", "DataCompOpenApi_10", "isc-iscb-platform-core");
                setCompstResult(true, idList, result, tips);
            } else {
                queryLogAndSetResult(idList, result);
            }
            // execute_count is read as a string, converted with D.l and increased only by the
            // number of successes, not by the number of logs.
            dataCompExe.set("execute_count", D.l(dataCompExe.getString("execute_count")) + sucCount);
            SaveServiceHelper.update(dataCompExe);
        } catch (Exception error) {
            String msg = ResManager.loadKDString("补偿发生异常，请打开集成对比结果（%s）对应的详情日志列表查看具体信息。", "DataCompOpenApi_9", "isc-iscb-platform-core", dataCompExe.getString("number"));
            CompensateUtil.saveErrorLog(error, dataCompExe.getPkValue());
            setCompstResult(false, idList, result, msg + error.getMessage());
        }
    }

    /**
     * The keys are converted with D.s and follow logList order, the same order getLogIdList
     * produces for that list.
     */
    private static List<Object> getSrcPk(List<DynamicObject> logList) {
        List<Object> srcPklist = new ArrayList<>(logList.size());
        for (DynamicObject log : logList) {
            String src_pk = D.s(log.get("src_pk"));
            srcPklist.add(src_pk);
        }
        return srcPklist;
    }

    /**
     * 补偿执行后查询结果
     */
    public static void queryLogAndSetResult(List<Long> idList, Map<String, Object> result) {
        DynamicObjectCollection logs = QueryServiceHelper.query("isc_data_comp_exe_det", "id,compensate_state,compensate_log,compensate_log_tag", new QFilter("id", "in", idList).toArray());
        for (DynamicObject log : logs) {
            String state = log.getString("compensate_state");
            if ("S".equals(state)) {
                String tips = ResManager.loadKDString("补偿完成", "DataCompOpenApi_10", "isc-iscb-platform-core");
                result.put(log.getString("id"), wrapCompstResult(true, tips));
            }
            if ("F".equals(state)) {
                String logMsg = log.getString("compensate_log");
                String logMsgTag = log.getString("compensate_log_tag");
                result.put(log.getString("id"), wrapCompstResult(false, StringUtil.isEmpty(logMsgTag) ? logMsg : logMsgTag));
            }
        }
    }

    private static List<Long> getLogIdList(List<DynamicObject> logList) {
        List<Long> idList = new ArrayList<>(logList.size());
        for (DynamicObject log : logList) {
            idList.add(log.getLong("id"));
        }
        return idList;
    }

    /**
     * Writes the same outcome for every id, replacing any earlier entry for that id.
     */
    private static void setCompstResult(boolean success, List<Long> idList, Map<String, Object> result, String msg) {
        for (long id : idList) {
            result.put(D.s(id), wrapCompstResult(success, msg));
        }
    }

    /**
     * Buckets logs by their data_comp_exe value. The HashMap gives no order across executions,
     * while logs within one bucket keep the query order.
     */
    private static Map<Long, List<DynamicObject>> groupLogByExecution(DynamicObjectCollection logs, Map<String, Object> result) {
        Map<Long, List<DynamicObject>> exeGroupMap = new HashMap<>();
        for (DynamicObject log : logs) {
            List<DynamicObject> logList = exeGroupMap.computeIfAbsent(log.getLong("data_comp_exe"), new Function<Long, List<DynamicObject>>() {
                @Override
                public List<DynamicObject> apply(Long aLong) {
                    return new ArrayList<>();
                }
            });
            logList.add(log);
        }
        return exeGroupMap;
    }
}
