/*
 * Runs submitted tasks on a cached thread pool while routing every task through a TaskQueue that
 * limits each account's concurrency. submit adds an item and starts a Worker if fewer than
 * MAX_THREADS are active; each Worker keeps taking items until none is ready, runs each under its
 * saved RequestContext and optional trace, then releases the queue slot. When a Worker exits it
 * decrements the active count and starts a replacement if ready tasks remain. All queue access
 * goes through synchronized methods of this object, and a static map records the tasks currently
 * running for getRunningTasks.
 */
package kd.isc.iscb.platform.core.task;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.trace.tracer.MemSpanTrace;
import kd.bos.util.ThreadLocals;
import kd.isc.iscb.platform.core.license.n.LicenseCache;
import kd.isc.iscb.platform.core.license.n.TenantInfo;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.Triple;
import kd.isc.iscb.util.script.encoding.Murmur;
import kd.isc.iscb.util.trace.TraceItem;
import kd.isc.iscb.util.trace.TraceTask;

public final class TaskWorker {

    public void submit(Task task) {
        submit(task, RequestContext.get());
    }

    public void submit(Task task, RequestContext ctx) {
        TraceItem current = TraceStack.current();
        submit(task, current, ctx);
    }

    public void submitWithoutTrace(Task task) {
        submit(task, null, RequestContext.get());
    }

    /**
     * @param trace can be null
     */
    public synchronized void submit(Task task, TraceItem trace, RequestContext ctx) {
        if (null == ctx) {
            throw new NullPointerException("ctx is null.");
        }

        task_queue.in(new TaskQueue.TaskItem(trace, task, ctx));
        startWorkThread();
    }

    public synchronized Set<String> getBusyAccounts() {
        return task_queue.getBusyAccounts();
    }

    public synchronized int getQueueSize() {
        return task_queue.size();
    }

    public synchronized boolean exists(String taskId) {
        return task_queue.containsTask(taskId);
    }

    private synchronized void startWorkThread() {
        // running_count counts Worker loops handed to the pool, not busy tasks; when it is at the
        // cap the new item waits for an existing Worker loop to take it.
        if (running_count < MAX_THREADS) {
            running_count++;
            workerThreadPool.execute(new Worker());
        }
    }

    private synchronized void decRunningCount() {
        // A worker may find nothing ready and exit just as a submit or done makes a queue ready;
        // the check here starts a new worker so such tasks are not left waiting.
        running_count--;
        // 还有已就绪任务等待执行时继续启动工作线程
        if (task_queue.hasReadyTasks()) {
            startWorkThread();
        }
    }

    private synchronized TaskQueue.TaskItem take() {
        if (task_queue.hasReadyTasks()) {
            return task_queue.out();
        }
        return null;
    }

    private static void execute(RequestContext ctx, Task task, TraceItem current) {
        if (null == ctx) {
            throw new NullPointerException("ctx is null.");
        }
        if (null == task) {
            throw new NullPointerException("task is null.");
        }
        if (null == current) {
            innerExecute(ctx, task);
        } else {
            executeWithTrace(ctx, task, current);
        }
    }

    private static void executeWithTrace(final RequestContext ctx, final Task task, TraceItem current) {
        TraceStack.trace(current, new TraceTask() {
            @Override
            public void run() {
                innerExecute(ctx, task);
            }
        });
    }

    private static void innerExecute(final RequestContext ctx, final Task task) {
        // Each running task is recorded with its context, thread and start time so getRunningTasks
        // can report it; the finally block removes it even when the task throws.
        runningTasks.put(task, new Triple<RequestContext, Thread, Long>(ctx, Thread.currentThread(), System.currentTimeMillis()));
        try {
            RequestContextCreator.restoreForMQ(ctx);
            task.run();
        } catch (Throwable e) {
            String id = task.getId() + "@" + ctx.getAccountId() + ":" + ctx.getTenantCode();
            log.warn("isc_task_failed. task=" + id, e);
        } finally {
            runningTasks.remove(task);
        }
    }

    private synchronized void release() {
        task_queue.done();
    }

    synchronized int tasksBefore(String taskId) {
        return task_queue.tasksBefore(taskId);
    }

    private class Worker implements Runnable {
        public void run() {
            try {
                executeTask();
            } finally {
                TaskWorker.this.decRunningCount();
            }
        }

        private void executeTask() {
            TaskQueue.TaskItem item;
            // take returns null when no queue is ready, which ends this worker; decRunningCount in
            // run then decides whether another worker is needed.
            while ((item = TaskWorker.this.take()) != null) {
                String tagName = item.task + "@" + item.context.getAccountId();
                try (MemSpanTrace span = MemSpanTrace.create("isc_task", tagName)) {
                    try {
                        TaskWorker.execute(item.context, item.task, item.trace);
                    } finally {
                        // Release runs in a finally block on the same thread as take, so the
                        // queue's thread-local points at the right account and its running count
                        // always drops back.
                        TaskWorker.this.release();
                    }
                } finally {
                    // 释放线程本地变量
                    ThreadLocals.release();
                }
            }
        }
    }

    private int running_count = 0;
    private TaskQueue task_queue;
    private final ThreadPool workerThreadPool;
    private final int MAX_THREADS;

    public TaskWorker(String threadPoolName, int maxThreadCount) {
        this.MAX_THREADS = maxThreadCount;
        // The pool may grow to twice MAX_THREADS, while startWorkThread caps active Worker loops
        // at MAX_THREADS.
        this.workerThreadPool = ThreadPools.newCachedThreadPool(threadPoolName, 0, MAX_THREADS * 2, "iscb");
        this.task_queue = new TaskQueue(MAX_THREADS);
    }

    /**
     * Returns one environment entry with the server id and tenant start time, followed by one
     * entry per running task across all TaskWorker instances, with tenant and account ids
     * shortened to a prefix or suffix plus a hash.
     */
    public static List<Map<String, Object>> getRunningTasks() {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(32);

        Map<String, Object> env = new LinkedHashMap<String, Object>(8);
        TenantInfo tenant = LicenseCache.getTenant();
        env.put("serverId", NetUtil.getServerId());
        env.put("getStartTime", tenant.getStartTime());
        list.add(env);

        RequestContext current = RequestContext.get();
        long now = System.currentTimeMillis();
        for (Map.Entry<Task, Triple<RequestContext, Thread, Long>> item : runningTasks.entrySet()) {
            Map<String, Object> e = new LinkedHashMap<String, Object>(8);
            RequestContext ctx = item.getValue().getA();
            String tenantId = ctx.getTenantId();
            String accountId = ctx.getAccountId();
            // A trailing "*" on the class name marks tasks that run in the caller's own account.
            String suffix = current.getAccountId().equals(accountId) ? "*" : "";

            e.put("class", item.getKey().getClass().getName() + suffix);
            e.put("startTime", new Timestamp(item.getValue().getC()));
            e.put("elpasedTime", (now - item.getValue().getC()) + "ms");
            e.put("thread", item.getValue().getB().getName());
            e.put("tenant", tenantId.substring(0, 1) + "_" + Murmur.calc32(tenantId));
            e.put("account", accountId.substring(accountId.length() - 4) + "_" + Murmur.calc32(accountId));
            list.add(e);
        }
        return list;
    }


    private final static Log log = LogFactory.getLog(TaskWorker.class);
    /**
     * Static and concurrent because every TaskWorker instance writes it from pool threads without
     * holding a shared lock.
     */
    private final static Map<Task, Triple<RequestContext, Thread, Long>> runningTasks = new ConcurrentHashMap<Task, Triple<RequestContext, Thread, Long>>(128);
}
