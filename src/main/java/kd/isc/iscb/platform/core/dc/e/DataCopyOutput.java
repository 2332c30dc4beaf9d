/*
 * Sends each data-copy record to its target through a writer that is built on first use from the
 * consumer's configuration, unless one was passed to the constructor. `write` hits a debugger
 * trap, ensures the writer exists, writes with deadlock retries, then hits a second trap, adding
 * load time and bytes to the consumer's counter. For targets other than message queues, the shared
 * runtime info also counts total and failed writes. `prepare`, `commit`, `rollback` and `dispose`
 * all synchronize on this object, so writer creation and transaction calls do not overlap.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.HashSet;
import java.util.Map;
import java.util.Random;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.IscRuntimeInfo;
import kd.isc.iscb.platform.core.dc.meta.DataCopyConsumer;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.debugger.InlineScriptDebuggerAction;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.ObjectWriter;

public class DataCopyOutput {

    private DataCopyConsumer param;
    /**
     * Null until `prepare` builds it, unless the two-argument constructor supplied one; volatile
     * so the null check in `prepare` sees a writer set by another thread.
     */
    private volatile ObjectWriter<Map<String, Object>> writer;

    private IscRuntimeInfo info = IscRuntimeInfo.get();
    /**
     * Stays false when the writer came from the constructor, and is reset to false for
     * message-queue targets, so those writes never touch the runtime info counters.
     */
    private volatile boolean needsRPC = false;

    public DataCopyOutput(DataCopyConsumer param) {
        this(param, null);
    }

    public DataCopyOutput(DataCopyConsumer param, ObjectWriter<Map<String, Object>> writer) {
        this.param = param;
        this.writer = writer;
    }

    /**
     * The first trap runs before `prepare`, so a debugger stop on the target action happens even
     * before any writer exists. The finally block records elapsed time and record size even when
     * the write throws; writer creation time is added separately inside `prepare`.
     */
    public void write(Map<String, Object> data) {
        DataCopyDebugger.trap(param, "target_action", null, data);
        prepare();
        long beforeWriteTick = System.currentTimeMillis();
        try {
            writeAndIncCounter(data);
            DataCopyDebugger.trap(param, "after_target_action", null, data);
        } finally {
            param.getCounter().incLoadTime(System.currentTimeMillis() - beforeWriteTick);
            param.getCounter().incLoadBytes(DbUtil.getObjectSize(data));
        }
    }

    /**
     * When a target script is configured, the target_action line also gets an inline script
     * debugger action built from that script's program.
     */
    public static void registerLine(DataCopyParam param) {
        if (param.getTargetDataScript() == null) {
            DataCopyDebugger.registerLine(param, "target_action", getDebugText(param));
        } else {
            DataCopyDebugger.registerLine(param, "target_action", getDebugText(param), new InlineScriptDebuggerAction(param.getTargetDataScript().getProgram()));
        }
        DataCopyDebugger.registerLine(param, "after_target_action", ResManager.loadKDString("\u76ee\u6807\u6570\u636e\u5904\u7406\u5b8c\u6210", "DataCopyOutput_10", "isc-iscb-platform-core"));
    }

    /**
     * The total is counted in finally, so a failed write raises both the failed and the total
     * count, while a successful one raises only the total.
     */
    private void writeAndIncCounter(Map<String, Object> data) {
        try {
            writeAndHandleDeadLock(data);
        } catch (Throwable e) {
            if (needsRPC) {
                info.incDataCopyWriteFailedCount();
            }
            throw e;
        } finally {
            if (needsRPC) {
                info.incDataCopyWriteTotalCount();
            }
        }
    }

    private static Random rnd = new Random();

    // retries up to 3 times with a random delay when the database reports a deadlock
    private void writeAndHandleDeadLock(Map<String, Object> data) {
        int count = 0;
        while (true) {
            try {
                writer.write(data);
                break;
            } catch (Exception e) {
                // Only deadlocks increment the count: deadlocks on attempts one to three each lead
                // to a sleep and another try, and a fourth deadlock makes `count` 4 and rethrows,
                // so the writer is called at most four times.
                if (!isDeadLock(e) || ++count > 3) {
                    throw e;
                }
                // The pause is 500 to 5499 ms, which spreads out retries from competing writers.
                D.sleep(rnd.nextInt(5000) + 500);
            }
        }
    }

    /**
     * Walks the cause chain looking for a message containing "Deadlock found". The set stops the
     * walk on a cause cycle, and the walk ends with false at the first link whose message is null,
     * even if a deeper cause reports a deadlock.
     */
    private boolean isDeadLock(Exception e) {
        HashSet<Throwable> errors = new HashSet<Throwable>(16);
        for (Throwable err = e; err != null; err = err.getCause()) {
            if (!errors.add(err)) return false;
            String message = err.getMessage();
            if (message == null) {
                return false;
            } else if (message.contains("Deadlock found")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Synchronized plus the null check means concurrent first writes build exactly one writer;
     * later calls return at once.
     */
    public synchronized void prepare() {
        if (writer == null) {
            long beforeWriteTick = System.currentTimeMillis();
            try {
                createWriter();
            } finally {
                param.getCounter().incLoadTime(System.currentTimeMillis() - beforeWriteTick);
            }
        }
    }

    /**
     * The order of checks sets precedence: a message-queue target wins over a data handler, which
     * wins over a script, then service, batch mode, table and entity. For example, a table target
     * in batch mode gets a `DataBatchWriter`, not a `DataRowWriter`. If no case matches, the error
     * message includes the target schema's type.
     */
    private void createWriter() {
        needsRPC = true;
        if (param.targetToMQ()) {
            writer = prepareMQueueWriter();
            needsRPC = false;
        } else if (param.getTargetDataHandler() != null) {
            writer = prepareDataHandlerWriter();
        } else if (param.getTargetDataScript() != null) {
            writer = prepareTargetScriptWriter();
        } else if (param.targetIsService()) {
            writer = prepareServiceWriter();
        } else if (param.isBatchMode()) {
            writer = new DataBatchWriter(param);
        } else if (param.targetIsTable()) {
            writer = new DataRowWriter(param);
        } else if (param.targetIsEntity()) {
            writer = prepareBizObjectWriter();
        } else {
            throw new UnsupportedOperationException(
                    String.format(
                            ResManager.loadKDString("\u4e0d\u652f\u6301\u76ee\u6807\u5355\u7c7b\u578b\uff08%s)\uff0c\u53ef\u4ee5\u901a\u8fc7\u914d\u7f6e\u76ee\u6807\u5904\u7406\u7c7b\u6216\u5904\u7406\u811a\u672c\u6765\u4f7f\u7528\u8be5\u7c7b\u578b\u76ee\u6807\u5355\u3002", "DataCopyOutput_9", "isc-iscb-platform-core"),
                            param.getTargetSchema().get("type")));
        }
    }

    /**
     * Picks the debugger label for the target_action line through its own chain of checks, in
     * which a service target is tested after table and entity targets.
     */
    private static String getDebugText(DataCopyParam param) {
        if (param.targetToMQ()) {
            if (param.targetIsMQS()) {
                return ResManager.loadKDString("\u591a\u4e3b\u9898MQ\u53d1\u5e03", "DataCopyOutput_11", "isc-iscb-platform-core");
            }
            return ResManager.loadKDString("\u5355\u4e3b\u9898MQ\u53d1\u5e03", "DataCopyOutput_12", "isc-iscb-platform-core");
        }
        if (param.getTargetDataHandler() != null) {
            return ResManager.loadKDString("\u8c03\u7528\u6570\u636e\u5904\u7406\u7c7b", "DataCopyOutput_13", "isc-iscb-platform-core");
        }
        if (param.getTargetDataScript() != null) {
            if (param.isBatchMode()) {
                return ResManager.loadKDString("\u76ee\u6807\u6570\u636e\u811a\u672c\u6279\u91cf\u5904\u7406", "DataCopyOutput_14", "isc-iscb-platform-core");
            } else {
                return ResManager.loadKDString("\u76ee\u6807\u6570\u636e\u811a\u672c\u5904\u7406", "DataCopyOutput_15", "isc-iscb-platform-core");
            }
        }
        if (param.isBatchMode()) {
            return ResManager.loadKDString("\u76ee\u6807\u5e93\u6570\u636e\u8868\u6279\u91cf\u64cd\u4f5c", "DataCopyOutput_16", "isc-iscb-platform-core");
        }
        if (param.targetIsTable()) {
            return ResManager.loadKDString("目标库数据表操作", "DataCopyOutput_17", "isc-iscb-platform-core");
        }
        if (param.targetIsEntity()) {
            if (param.supportsBizBatchAction()) {
                return ResManager.loadKDString("\u76ee\u6807\u7cfb\u7edf\u5b9e\u4f53\u6279\u91cf\u64cd\u4f5c", "DataCopyOutput_18", "isc-iscb-platform-core");
            } else {
                return ResManager.loadKDString("目标系统实体操作", "DataCopyOutput_19", "isc-iscb-platform-core");
            }
        }
        if (param.targetIsService()) {
            return ResManager.loadKDString("\u52a0\u8f7d\u670d\u52a1\u8c03\u7528", "DataCopyOutput_20", "isc-iscb-platform-core");
        }
        return ResManager.loadKDString("\u52a0\u8f7d\u64cd\u4f5c", "DataCopyOutput_21", "isc-iscb-platform-core");
    }

    /**
     * Message-queue output rejects rollback-on-error mode; a multi-topic target gets
     * `MMQueueWriter`, otherwise `MQueueWriter`.
     */
    private ObjectWriter<Map<String, Object>> prepareMQueueWriter() {
        if (param.isRollbackOnError()) {
            throw new UnsupportedOperationException(ResManager.loadKDString("\u6d88\u606f\u961f\u5217\u8f93\u51fa\u6682\u4e0d\u652f\u6301\u5355\u4e8b\u52a1\u6a21\u5f0f\u3002", "DataCopyOutput_2", "isc-iscb-platform-core"));
        }
        if (param.targetIsMQS()) {
            return new MMQueueWriter(param);
        } else {
            return new MQueueWriter(param);
        }
    }

    /**
     * Script output rejects rollback-on-error mode, then chooses the batch or per-record script
     * writer by batch mode.
     */
    private AbstractWriter prepareTargetScriptWriter() {
        if (param.isRollbackOnError()) {
            throw new UnsupportedOperationException(ResManager.loadKDString("\u6570\u636e\u5904\u7406\u811a\u672c\u4e0d\u652f\u6301\u5355\u4e8b\u52a1\u6a21\u5f0f\u3002", "DataCopyOutput_3", "isc-iscb-platform-core"));
        }
        if (param.isBatchMode()) {
            return new DataBatchScriptWriter(param);
        }
        return new TargetScriptWriter(param);
    }

    /**
     * Rejects targets with entry tables and rollback-on-error mode. A full_name starting with
     * either openv2_invokeop prefix is sent to the open API writers, and any other service goes to
     * `ServiceWriter`.
     */
    private AbstractWriter prepareServiceWriter() {
        if (!param.getTargetEntryTables().isEmpty()) {
            throw new UnsupportedOperationException(ResManager.loadKDString("\u76ee\u6807\u5355\u4e0d\u652f\u6301\u670d\u52a1\u4e0e\u5206\u5f55\u8868\u6df7\u7528\u3002", "DataCopyOutput_5", "isc-iscb-platform-core"));
        }
        if (param.isRollbackOnError()) {
            throw new UnsupportedOperationException(ResManager.loadKDString("\u76ee\u6807\u5355\u662f\u670d\u52a1\u65f6\u4e0d\u652f\u6301\u5355\u4e2a\u4e8b\u52a1\u6a21\u5f0f\u3002", "DataCopyOutput_4", "isc-iscb-platform-core"));
        }
        DynamicObject targetSchema = param.getTargetSchema();
        String service = D.s(targetSchema.get("full_name"));
        if (service != null && (service.startsWith("openv2_invokeop://") || service.startsWith("openv2_invokeop_onlydata://"))) {
            return prepareOpenApiWriter();
        }
        return new ServiceWriter(param);
    }

    private AbstractWriter prepareOpenApiWriter() {
        if (param.isBatchMode()) {
            return new OpenApiBatchInvokeOpWriter(param);
        }
        return new OpenApiInvokeOpWriter(param);
    }

    private DataHandlerWriter prepareDataHandlerWriter() {
        if (param.isRollbackOnError()) {
            throw new UnsupportedOperationException(ResManager.loadKDString("\u6570\u636e\u5904\u7406\u7c7b\u4e0d\u652f\u6301\u5355\u4e2a\u4e8b\u52a1\u6a21\u5f0f\u3002", "DataCopyOutput_6", "isc-iscb-platform-core"));
        }
        return new DataHandlerWriter(param);
    }

    /**
     * Entity targets reject entry tables and rollback-on-error mode, and use the batch writer when
     * the target supports batch business actions.
     */
    private ObjectWriter<Map<String, Object>> prepareBizObjectWriter() {
        if (param.getTargetEntryTables().size() != 0) {
            throw new UnsupportedOperationException(ResManager.loadKDString("\u76ee\u6807\u5355\u4e0d\u652f\u6301\u5355\u636e\u5bf9\u8c61\u4e0e\u5206\u5f55\u8868\u6df7\u7528\u3002", "DataCopyOutput_8", "isc-iscb-platform-core"));
        }
        if (param.isRollbackOnError()) {
            throw new UnsupportedOperationException(ResManager.loadKDString("\u76ee\u6807\u5355\u662f\u5b9e\u4f53\u65f6\u4e0d\u652f\u6301\u5355\u4e2a\u4e8b\u52a1\u6a21\u5f0f\u3002", "DataCopyOutput_7", "isc-iscb-platform-core"));
        }
        if (param.supportsBizBatchAction()) {
            return new BizBatchWriter(param);
        }
        return new BizObjectWriter(param);
    }

    /**
     * Does nothing if no record was ever written and no writer was supplied.
     */
    public synchronized void commit() {
        if (writer != null) {
            writer.commit();
        }
    }

    /**
     * With no writer there is nothing to undo, so this reports true; otherwise it returns the
     * writer's result.
     */
    public synchronized boolean rollback(Throwable error) {
        if (writer != null) {
            return writer.rollback(error);
        }
        return true;
    }

    public synchronized void dispose() {
        DbUtil.close(writer);
    }

}
