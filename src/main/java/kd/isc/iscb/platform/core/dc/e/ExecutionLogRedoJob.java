/*
 * Replays a list of data-copy execution log records as a job. `run` loads each log by id, retries
 * it when it carries a source data tag and omits it otherwise, counting each outcome as success,
 * failed or omitted. Failures are caught per log so the loop continues, and the last error that is
 * not a `HandledException` is rethrown once all logs are done. The title, summary and progress
 * methods are built from the same counters and the judgefields of the log currently being handled.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.dc.DataCopyTask;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.HandledException;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.StringUtil;

public class ExecutionLogRedoJob implements Job {

	public static final JobFactory FACTORY = new ExecutionLogRedoJobFactory();

    private static Log logger = LogFactory.getLog(ExecutionLogRedoJob.class);

    private List<Object> logIds;
    private String jobId;

    /**
     * Only `run` updates these counters, and the summary and progress methods read them; they are
     * transient, so they are not kept when the job is serialized.
     */
    private transient AtomicInteger success = new AtomicInteger(0);
    private transient AtomicInteger failed = new AtomicInteger(0);
    private transient AtomicInteger omitted = new AtomicInteger(0);

    /**
     * Holds the judgefields of the log being processed, shown as the current item in realtime
     * progress.
     */
    private transient volatile String judgefields;
    /**
     * Keeps only the most recent failure that is not a `HandledException`; it is rethrown at the
     * end of `run`.
     */
    private Throwable error;

    public ExecutionLogRedoJob(List<Object> logIds) {
        this.logIds = logIds;
        // The id is a hash of the log id list, so the same list always gives the same title id.
        jobId = Hash.mur2digital32(new Object[]{logIds});
    }

    @Override
    public String getParam() {
        return ExecutionLogRedoJobFactory.getParam(logIds);
    }

    @Override
    public String getTitle() {
        return String.format(ResManager.loadKDString("%1$s-日志重做（%2$s条）", "ExecutionLogRedoJob_11", "isc-iscb-platform-core"), jobId, logIds.size());
    }

    @Override
    public JobFactory getFactory() {
        return FACTORY;
    }

    @Override
    public void run() {
        for (Object id : logIds) {
            // Cancellation is checked before each log, so a cancel stops between logs and counts
            // already made are kept.
            SignalManager.checkCancelSignal();
            DynamicObject log = BusinessDataServiceHelper.loadSingle(id, "isc_data_copy_exec_log");
            judgefields = D.s(log.getString("judgefields"));
            // A log without a source data tag cannot be replayed, so it is marked omitted instead.
            if (D.s(log.get("source_data_tag")) != null) {
                retry(log);
            } else {
                omit(log);
            }
        }
        // Rethrown only after the loop, so one failing log does not stop the rest from being
        // retried.
        if (error != null) {
            throw D.e(error);
        }
    }

    private void omit(DynamicObject log) {
        DataCopyTask.omitLog(log);
        omitted.incrementAndGet();
    }

    private void retry(DynamicObject log) {
        try {
            ExecutionLogRetry.execute(log);
            success.incrementAndGet();
        } catch (Throwable e) {
            failed.incrementAndGet();
            logger.error("日志重试执行出错：" + StringUtil.getCascadeMessage(e), e);
            if (!(e instanceof HandledException)) {
                this.error = e; // 取最后一个吧就认为是最后一个错误了
                DataCopyTask.updateLog(log, e);
            }
        }
    }

    @Override
    public String getJobSummary() {
        return String.format(
                ResManager.loadKDString("重做任务标题：%1$s\n本次处理了 %2$s 条日志，其中：成功 %3$s条，忽略 %4$s条，失败 %5$s条。", "ExecutionLogRedoJob_1", "isc-iscb-platform-core"),
                jobId, logIds.size(), success, omitted, failed);
    }

    @Override
    public String refreshProgress() {
        return String.format(ResManager.loadKDString("%1$s/%2$s，其中：成功 %3$s条，忽略 %4$s条，失败 %5$s条。", "ExecutionLogRedoJob_2", "isc-iscb-platform-core"),
                getCount(), logIds.size(),
                success, omitted, failed);
    }

    /**
     * Number of logs handled so far. It equals the list size once `run` finishes without
     * cancellation or an exception escaping the loop.
     */
    private int getCount() {
        return success.get() + omitted.get() + failed.get();
    }

    @Override
    public Progress getRealtimeProgress() {
        StringBuilder sb = new StringBuilder();
        if (judgefields != null) {
            sb.append(String.format(ResManager.loadKDString("正在处理：%1$s...\r\n", "ExecutionLogRedoJob_4", "isc-iscb-platform-core"), judgefields));
        }
        sb.append(String.format(ResManager.loadKDString("已处理 %1$s条，其中：成功 %2$s条，忽略 %3$s条，失败 %4$s条。", "ExecutionLogRedoJob_3", "isc-iscb-platform-core"), getCount(), success, omitted, failed));
        return new Progress(logIds.size(), getCount(), sb.toString());
    }

}
