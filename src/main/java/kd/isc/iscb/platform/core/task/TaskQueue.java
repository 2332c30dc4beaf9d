/*
 * Keeps pending tasks in one queue per account and limits how many of each account's tasks may run
 * at the same time. An account's queue sits in readyQueues only while it has pending tasks and its
 * running count is below maxThreshold; the two tryMove methods keep the isBlocked flag and
 * membership in readyQueues in step. in adds or replaces a task, out takes one from the first
 * ready queue and records that queue in a thread-local, and done on that same thread gives the
 * slot back. The class has no locking of its own, so callers must serialize every call.
 */
package kd.isc.iscb.platform.core.task;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.util.data.HeapMap;
import kd.isc.iscb.util.data.RollMap;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.trace.TraceItem;

/**
 * 任务队列
 * <ul>
 *     <li>同一个队列中同一时刻运行的任务不能超过阈值</li>
 *     <li>如果一个队列中没有待执行任务或运行数达到阈值,则该队列被移出就绪队列组</li>
 * </ul>
 */
public class TaskQueue {
    /**
     * 就绪队列组
     */
    private RollMap<String, SimpleQueue> readyQueues = new RollMap<String, SimpleQueue>(128);
    /**
     * 所有账套的队列
     */
    private HashMap<String, SimpleQueue> queues = new HashMap<String, SimpleQueue>(16);
    /**
     * 在队的任务总数: in操作递增,out操作递减
     */
    private int count = 0;
    /**
     * 当前正在执行的任务所在队列
     */
    private static final ThreadLocal<SimpleQueue> currentQueue = new ThreadLocal<SimpleQueue>();

    private static int TOTAL_ACCOUNTS;
    private int maxThreads; //使用该队列的worker线程池的最大线程数(现在是使用cached)
    private int maxThreshold;

    public TaskQueue(int maxExeThreads) {
        // The thread count is raised to at least 5; the per-account limit then shrinks with the
        // account count, e.g. 20 threads and 10 accounts give 20 / (log10(46) + 1) ≈ 20 / 2.66 ≈
        // 7.5, cast to 7, while 1 account keeps all 20 and 5 threads with 10 accounts fall back to
        // the minimum of 2.
        maxExeThreads = Math.max(maxExeThreads, 5);
        this.maxThreads = maxExeThreads;
        this.maxThreshold = (int) Math.max(2, maxThreads / (Math.log10(TOTAL_ACCOUNTS * 5 - 4) + 1)); //允许单个租户同时占用的线程数
    }

    /**
     * 判断某个任务是否已存在于队列中（当前始终返回false）
     */
    public boolean containsTask(String taskId) {
        return false;
    }

    /**
     * 加入队列
     */
    public void in(TaskItem item) {
        // The size check runs before the duplicate check, so a full queue also rejects a
        // replacement of a task that is already queued.
        checkOverflow();
        SimpleQueue q = getQueue(item.context.getAccountId());
        // A task with the same id replaces the queued one: count stays unchanged, and the old job
        // is uncounted here because enqueue counts the new item again if it is a job.
        TaskItem old = q.tasks.remove(item.task.getId());
        if (old == null) {
            count++;
        } else if (old.task.isJob()) {
            --q.jobCount;
        }
        enqueue(item, q);
        tryMoveToReady(q);
    }

    private void checkOverflow() {
        // The check uses "greater than", so with the default 200000 the count may reach 200001
        // before the next in throws.
        if (count > getMaxQueueSize()) {
            throw new OutOfTaskQueueException(
                    String.format(ResManager.loadKDString("ISC任务队列的长度已超过最大配置值：%s,请检查配置不合理的任务并尽快修复。", "TaskQueue_2", "isc-iscb-platform-core", new Object[0]), getMaxQueueSize()));
        }
    }

    private int getMaxQueueSize() {
        String s = System.getProperty("ISC_TASK_QUEUE_MAX_SIZE");
        if (s == null) {
            return 200000;
        }
        return D.i(s);

    }

    /**
     * 根据任务id获取任务之前有多少个任务
     */
    public int tasksBefore(String taskId) {
        // Only the caller's account queue is searched; -2 means the task is not queued there,
        // otherwise the result counts every queued task whose priority is not above this one,
        // itself included, e.g. priorities 1, 3, 5 with this task at 3 give 2.
        SimpleQueue q = getQueue(RequestContext.get().getAccountId());
        TaskItem me = q.tasks.get(taskId);
        if (me == null) {
            return -2;
        }
        int count = 0;
        for (TaskItem t : q.tasks.values()) {
            if (me.priority >= t.priority) {
                count++;
            }
        }
        return count;
    }

    private SimpleQueue getQueue(String account) {
        // Queues are created on first use, start blocked and are never removed from this map.
        SimpleQueue q = queues.get(account);
        if (q == null) {
            q = new SimpleQueue(account);
            queues.put(account, q);
        }
        return q;
    }

    /**
     * 取出任务
     */
    public TaskItem out() {
        Map.Entry<String, SimpleQueue> entry = readyQueues.first();
        if (entry == null) {
            log.warn("就绪队列组是空的。");
            return null;
        }
        SimpleQueue q = entry.getValue();
        if (q.tasks.isEmpty()) {
            return handleUnexpectedEmptyQueue(q);
        } else {
            return pollFirst(q);
        }
    }

    private TaskItem pollFirst(SimpleQueue q) {
        // The thread-local lets done, called later on the same thread, find which account's
        // running count to decrement.
        currentQueue.set(q);
        TaskItem item = dequeue(q);
        // The task counts as running from here until done; the queue may then leave the ready
        // group if it became empty or hit the limit.
        ++q.runningCount;
        --count;
        tryMoveToBlocked(q);
        return item;
    }

    private TaskItem dequeue(SimpleQueue q) {
        TaskItem item = q.tasks.pop();
        if (item.task.isJob()) {
            --q.jobCount;
        }
        return item;
    }

    private void enqueue(TaskItem item, SimpleQueue q) {
        q.tasks.put(item.task.getId(), item);
        if (item.task.isJob()) {
            ++q.jobCount;
        }
    }

    private TaskItem handleUnexpectedEmptyQueue(SimpleQueue q) {
        // 空队列不应出现在就绪队列组中，记录警告并将其移出
        log.warn("空队列混入了就绪队列组中，队列是：" + q.account);
        // Removes the empty queue from the ready group when it is not already flagged blocked, so
        // later out calls can reach other accounts.
        tryMoveToBlocked(q);
        return null;
    }

    /**
     * 完成该任务
     */
    public void done() {
        // done must run on the thread that called out, otherwise the thread-local is empty and no
        // slot is returned.
        SimpleQueue q = currentQueue.get();
        if (q != null) {
            --q.runningCount;
            // Freeing a slot can unblock a queue that was held back only by its running limit.
            tryMoveToReady(q);
        } else {
            log.warn("当前队列为空，不需要回收。");
        }
    }

    /**
     * 是否有就绪队列存在
     */
    public boolean hasReadyTasks() {
        return !readyQueues.isEmpty();
    }

    /**
     * 根据队列任务数获取繁忙租户
     */
    public Set<String> getBusyAccounts() {
        HashSet<String> accounts = new HashSet<String>(16);
        for (SimpleQueue q : queues.values()) {
            collectBusyAccount(accounts, q);
        }
        return accounts;
    }

    private void collectBusyAccount(HashSet<String> accounts, SimpleQueue q) {
        int threshold = getThreshold();
        // Queued jobs, not running ones, are compared with the per-account running limit to mark
        // an account busy.
        if (q.jobCount > threshold) {
            accounts.add(q.account);
        }
    }

    public int size() {
        return count;
    }

    private void tryMoveToBlocked(SimpleQueue q) {
        // Only an unblocked queue is removed, so readyQueues and isBlocked change together.
        if (!q.isBlocked) {
            if (shouldBeBlocked(q)) {
                q.isBlocked = true;
                readyQueues.remove(q.account);
            }
        }
    }

    private void tryMoveToReady(SimpleQueue q) {
        // Only a blocked queue is re-added, which keeps each account at most once in the ready
        // group.
        if (q.isBlocked) {
            if (!shouldBeBlocked(q)) {// do not blocked
                q.isBlocked = false;
                readyQueues.put(q.account, q);
            }
        }
    }

    private boolean shouldBeBlocked(SimpleQueue q) {
        // Blocked when nothing is pending or the running count has reached the per-account limit.
        return q.tasks.isEmpty() || q.runningCount >= getThreshold();
    }

    private int getThreshold() {
        return maxThreshold;
    }

    public int getMaxThreads() {
        return maxThreads;
    }

    private static class SimpleQueue {
        private String account;
        private int jobCount = 0;
        /**
         * A new queue starts blocked and outside readyQueues until in adds a task and
         * tryMoveToReady admits it.
         */
        private boolean isBlocked = true;
        private int runningCount = 0;
        private HeapMap<String, TaskItem> tasks = new HeapMap<String, TaskItem>();

        private SimpleQueue(String account) {
            this.account = account;
        }


        @Override
        public String toString() {
            return account + "@" + Integer.toHexString(System.identityHashCode(this));
        }
    }


    static class TaskItem implements Comparable<TaskItem> {
        final static AtomicLong seq = new AtomicLong(0L);

        final long priority;
        final TraceItem trace;
        final Task task;
        final RequestContext context;

        TaskItem(TraceItem trace, Task task, RequestContext context) {
            this.trace = trace;
            this.task = task;
            this.context = context;
            this.priority = task.getPriority();
        }

        @Override
        public int compareTo(TaskItem o) {
            // Orders items by ascending priority value.
            return Long.compare(priority, o.priority);
        }

        @Override
        public String toString() {
            return task.toString();
        }
    }


    private static final Log log;

    static {
        try {
            // Runs once at class load, before any constructor; a failed account lookup falls back
            // to 10 accounts, and the result is kept at least 1 so the log10 argument stays
            // positive.
            TOTAL_ACCOUNTS = Math.max(1, AccountUtils.getAllAccountsOfCurrentEnv().size());
        } catch (Throwable e) {
            TOTAL_ACCOUNTS = 10;
        }
        log = LogFactory.getLog(TaskQueue.class);
    }

}
