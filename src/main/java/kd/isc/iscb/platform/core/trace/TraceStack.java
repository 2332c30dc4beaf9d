/*
 * Wraps units of work (TraceTask) in trace nodes kept by TraceManager, picking for each root a
 * trace id, a type name and a display number. The static block installs a DefaultTraceOutput into
 * TraceOutput as soon as the class is loaded. Root entry points either draw a fresh id from
 * DefaultTraceOutput or derive one from a definition id, while child and run calls pass the
 * current item or a TraceType through to TraceManager. Two cached app parameters switch general
 * and HTTP tracing, and a failed read counts as enabled.
 */
package kd.isc.iscb.platform.core.trace;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.app.AppParameterServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.trace.TraceItem;
import kd.isc.iscb.util.trace.TraceManager;
import kd.isc.iscb.util.trace.TraceOutput;
import kd.isc.iscb.util.trace.TraceTask;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 跟踪堆栈
 */
@SdkDeprecated
public class TraceStack {

    private static Log logger = LogFactory.getLog(TraceStack.class);

    static {
        // Runs once at class load, so the output is set before any method of this class starts
        // tracing.
        TraceOutput.INSTANCE.set(new DefaultTraceOutput());
    }

    /**
     * 进入指定节点
     */
    public static Object trace(Caller caller, TraceTask task) {
        // A fresh id makes this call the head of a new trace.
        long traceId = DefaultTraceOutput.INSTANCE.get().newId();
        return trace(caller, traceId, task);
    }

    /**
     * 以给定的traceId进入发起者跟踪节点
     */
    public static Object trace(Caller caller, long traceId, TraceTask task) {
        // When tracing is off, no node is created and the task runs directly, with its result
        // returned unchanged.
        if (isTraceEnabled()) {
            // 获取可能的单据编号
            RequestContext ctx = RequestContext.get();
            // The display number is the best entry TraceManager can find plus " - " and the user
            // name when a request context exists, for example "X - admin"; with no context the
            // suffix is left off.
            String number = TraceManager.findBestEntryOfUnknownTrace() + (ctx == null ? "" : " - " + ctx.getUserName());
            return TraceManager.trace(traceId, caller.getType().name(), number, 0, task);
        } else {
            return task.invoke();
        }
    }

    /**
     * 作业跟踪
     */
    public static void traceJob(long jobId, String title, TraceTask task) {
        // With tracing off the id is 0, but the task still goes through TraceManager.trace with
        // the job id as its definition id.
        long traceId = getTraceId(jobId);
        TraceManager.trace(traceId, TraceType.EXE_JOB.name(), title, jobId, task);
    }

    /**
     * MQ跟踪
     */
    public static void traceMQ(String number, TraceTask task) {
        // Unlike the caller-based trace, this path does not check isTraceEnabled and always
        // creates a root node.
        long traceId = DefaultTraceOutput.INSTANCE.get().newId();
        RequestContext ctx = RequestContext.get();
        number += (ctx == null ? "" : " - " + ctx.getUserName());
        TraceManager.trace(traceId, TraceType.MQ.name(), number, 0, task);
    }

    /**
     * 连接器回调跟踪（以新的traceId作为头节点）
     */
    public static Object traceCallback(String number, TraceTask task) {
        // Also skips the enable check; the number is used as given, without a user suffix.
        long traceId = DefaultTraceOutput.INSTANCE.get().newId();
        return TraceManager.trace(traceId, TraceType.CALLBACK.name(), number, 0, task);
    }

    /**
     * 进入子节点
     */
    public static Object trace(TraceItem current, TraceTask task) {
        return TraceManager.trace(current, task);
    }

    /**
     * 获取当前节点
     */
    public static TraceItem current() {
        return TraceManager.current();
    }

    /**
     * 按照给出的方式执行运行时动态对象
     */
    public static Object run(TraceType type, DynamicObject runtime, TraceTask task) {
        String number = getNumber(runtime);
        long id = runtime.getLong("id");
        return run(type, number, id, task);
    }

    /**
     * Falls back to "<entity name>/<id>", for example "isc_job_inst/123", when getNumber0 yields
     * null.
     */
    private static String getNumber(DynamicObject runtime) {
        String number = getNumber0(runtime);
        if (number == null) {
            number = runtime.getDataEntityType().getName() + "/" + runtime.get("id");
        }
        return number;
    }

    /**
     * Looks for the first property present in the order number, params, msg_digest, and returns
     * null when the entity has none of them.
     */
    private static String getNumber0(DynamicObject runtime) {
        DataEntityPropertyCollection properties = runtime.getDataEntityType().getProperties();
        if (properties.containsKey("number")) {
            return D.s(runtime.get("number"));
        } else if (properties.containsKey("params")) {
            return D.s(runtime.get("params"));
        } else if (properties.containsKey("msg_digest")) {
            return D.s(runtime.get("msg_digest"));
        }
        return null;
    }

    /**
     * 按照给出的方式执行运行时动态对象
     */
    public static Object run(TraceType type, String number, long defId, TraceTask task) {
        return TraceManager.run(type.name(), number, defId, task);
    }

    public static boolean isTraceEnabled() {
        try {
            return "true".equals(AppParameterServiceHelper.getParameterFromCache("enable_trace"));
        } catch (Exception e) {
            logger.warn("failed to get 'enable_trace' parameter.", e);
            // A failed parameter read leaves tracing on, so an unreadable setting never silently
            // drops traces.
            return true;
        }
    }

    public static boolean isHttpTraceEnabled() {
        try {
            return "true".equals(AppParameterServiceHelper.getParameterFromCache("enable_http_trace"));
        } catch (Exception e) {
            logger.warn("failed to get 'enable_http_trace' parameter.", e);
            return true;
        }
    }

    /**
     * Returns 0 instead of a real id when tracing is off; callers such as traceJob still pass it
     * on.
     */
    public static long getTraceId(long defId) {
        if (isTraceEnabled()) {
            return DefaultTraceOutput.getTraceId(defId);
        } else {
            return 0;
        }
    }
}
