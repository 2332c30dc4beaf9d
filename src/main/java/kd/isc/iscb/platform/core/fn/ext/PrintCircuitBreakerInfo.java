/*
 * Script function printCircuitBreakerInfo that logs circuit breaker monitor output repeatedly for
 * a bounded time. call clamps the requested duration, print starts logging on this node through
 * mqPrint and broadcasts the same mqPrint call to the iscb app with the caller's tenant, account
 * and duration. On each JVM only one print task runs at a time, guarded by the static inited flag,
 * which the task clears once its time is up.
 */
package kd.isc.iscb.platform.core.fn.ext;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.script.ScriptContext;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.mq.broadcast.BroadcastService;
import kd.isc.iscb.platform.core.task.DaemonTask;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.circuitbreaker.CircuitBreakerManager;
import kd.isc.iscb.util.script.core.NativeFunction;
import kd.isc.iscb.util.script.misc.log.LoggerFactory;

/**
 * 	日志打印集成云熔断器概览统计信息
 *
 */
public class PrintCircuitBreakerInfo implements NativeFunction {

    /**
     * True from a successful mqPrint until the scheduled task finishes.
     */
    private static AtomicBoolean inited = new AtomicBoolean(false);

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        long timeSpan = getTimeSpan(args);
        return print(timeSpan);
    }

    private String print(long timeSpan) {
        RequestContext ctx = RequestContext.get();
        // Needs a current RequestContext; without one this line throws NullPointerException.
        String tenantId = ctx.getTenantId();
        String accountId = ctx.getAccountId();
        String tips = mqPrint(tenantId, accountId, timeSpan);
        Object[] params = {tenantId, accountId, timeSpan};
        // The receiving nodes run mqPrint with these same three arguments, so each starts its own
        // task under the caller's tenant and account.
        BroadcastService.broadcastMessageWithApp("iscb", PrintCircuitBreakerInfo.class.getName(), "mqPrint", params);
        return tips;
    }

    public static String mqPrint(String tenantId, String accountId, long timeSpan) {
        // get() is a quick early exit; compareAndSet lets only one concurrent caller win, and
        // every other caller gets the already-running message without scheduling a task.
        if(inited.get()  || !inited.compareAndSet(false, true)) {
            return ResManager.loadKDString("已存在集成云熔断器打印监控信息任务。",
                    "PrintCircuitBreakerInfo_2", "isc-iscb-platform-core", new Object[0]);
        }
        RequestContext ctx = ContextUtil.createRequestContext(accountId, tenantId);
        ScheduleManager.submit(createTask(timeSpan), ctx, 1);
        String tips = ResManager.loadKDString("已提交集成云熔断器打印监控信息任务[每秒输出一次，持续输出%1$s(ms)]，请稍后到monitor中查看日志。",
                "PrintCircuitBreakerInfo_1", "isc-iscb-platform-core", new Object[]{timeSpan});
        LoggerFactory.REF.get().getLogger(CircuitBreakerManager.class).info(tips);
        return tips;
    }

    private static DaemonTask createTask(final long timeSpan) {
        return new DaemonTask() {
            // Set when the task object is built, so the duration counts from submission, including
            // the initial delay.
            private long startTime = System.currentTimeMillis();
            @Override
            public String getId() {
                return "printCircuitBreakerInfo";
            }

            @Override
            public void run() {
                LoggerFactory.REF.get().getLogger(CircuitBreakerManager.class).info(CircuitBreakerManager.monitor());
                // Keeps resubmitting until timeSpan ms have passed since creation; a timeSpan of 0
                // or less logs once and stops.
                if(System.currentTimeMillis() - startTime < timeSpan) {
                    ScheduleManager.submit(this, 1);
                }else{
                    String msg = ResManager.loadKDString("集成云熔断器打印监控信息任务执行结束。",
                            "PrintCircuitBreakerInfo_3", "isc-iscb-platform-core", new Object[0]);
                    LoggerFactory.REF.get().getLogger(CircuitBreakerManager.class).info(msg);
                    // Clearing the flag lets a later call start a new task.
                    inited.set(false);
                }
            }
        };
    }

    private long getTimeSpan(Object[] args) {
        long timeSpan;
        // Exactly one argument sets the duration; no arguments, or more than one, fall back to
        // 30000 ms.
        if (args.length == 1) {
            timeSpan = D.l(args[0]);
        } else {
            timeSpan = 30 * 1000L;
        }
        final long MAX_TIME_SPAN = 60 * 1000L;
        // Caps the duration at 60000 ms, for example a request of 90000 becomes 60000.
        timeSpan = Math.min(MAX_TIME_SPAN, timeSpan);
        return timeSpan;
    }

    @Override
    public String name() {
        return "printCircuitBreakerInfo";
    }
}
