/*
 * Spreads the rows of the global mutex-instance table across the online servers of the cluster and
 * works out how many threads this server may run for each mutex. run() claims at most a fair share
 * of instances through distributed locks, releases the instances beyond that share, and then adds
 * the LOCAL-scope mutexes. The resulting map of mutex id to thread count goes to JobMutex.refresh.
 * The locks that are held stay in the static ALL_LOCKS map, grouped by account, so they survive
 * from one run to the next until unlock() or clear() closes them.
 */
package kd.isc.iscb.platform.core.job.c;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.db.tx.TX;
import kd.bos.dlock.DLock;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.broadcast.BroadcastService;
import kd.isc.iscb.platform.core.job.JobLoader;
import kd.isc.iscb.platform.core.job.JobMutex;
import kd.isc.iscb.platform.core.task.DaemonTask;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.task.TaskManager;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;

public class JobMutexLoader implements DaemonTask {

    /**
     * Schedules a reload on this node and broadcasts mqRefresh to the other "iscb" nodes, so that
     * every server recomputes its share after ownership changes.
     */
    public static void refreshAll() {
        RequestContext ctx = RequestContext.get();
        String tenantId = ctx.getTenantId();
        String accountId = ctx.getAccountId();

        mqRefresh(tenantId, accountId);
        Object[] params = new Object[] {tenantId, accountId};
        BroadcastService.broadcastMessageWithApp("iscb", JobMutexLoader.class.getName(), "mqRefresh", params);
    }

    public static void mqRefresh(String tenantId, String accountId) {
        RequestContext ctx = ContextUtil.createRequestContext(accountId, tenantId);

        // The delay is the current millisecond modulo 7, plus 1, so it lies between 1 and 7; for
        // example, a time ending in 13 gives 13 % 7 = 6, so the delay is 7. This spreads the
        // reloads that the broadcast starts over several slots instead of running them all at
        // once.
        int delay = (int)(System.currentTimeMillis() % 7) + 1;
        ScheduleManager.submit(new JobMutexLoader(), ctx, delay);
    }

    private final String id = UUID.randomUUID().toString();

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void run() {
        // The global pass runs first and fills counterMap; the LOCAL pass then uses put, so any id
        // that both passes produce ends up with the local value.
        if (!JobLoader.isEnabled()) {
            return;
        }
        Map<Long, Integer> counterMap = new HashMap<Long, Integer>();
        int releasedMutexInsCount = applyGlobalMutexInstances(counterMap);
        applyLocalMutexInstances(counterMap);

        // 如果有互斥实例被释放则通知所有的engine去刷新自己的互斥对象
        if (releasedMutexInsCount > 0) {
            refreshAll();
        }

        JobMutex.refresh(counterMap);
    }

    private void applyLocalMutexInstances(Map<Long, Integer> counterMap) {
        List<DataRow> mutexes = queryLocalMutexes();
        for (DataRow row : mutexes) {
            Long mutexId = D.l(row.get("fid"));

            int maxThreads = getMaxThreads(row);

            counterMap.put(mutexId, maxThreads);
        }
    }

    /**
     * A server that may run the mutex gets at least 1 thread, even when fmax_threads is 0 or
     * negative; every other server gets 0, which blocks the mutex there.
     */
    private int getMaxThreads(DataRow row) {

        if (isExecutableOnThisServer(row)) {
            return Math.max(1, D.i(row.get("fmax_threads")));
        } else {
            return 0;
        }
    }

    /**
     * A null appid or "*" matches every server; otherwise the appid must match one of the
     * instance's app ids (ignoring case) or match the ISC_JOB_ENGINE_APP_ID system property
     * exactly.
     */
    private boolean isExecutableOnThisServer(DataRow row) {
        String appid = D.s(row.get("fappid"));
        if (appid == null) {
            return true;
        }

        if ("*".equals(appid)) {
            return true;
        }

        // 常规应用
        String[] appIds = Instance.getAppIds();
        if (appIds != null) {
            for (String s : appIds) {
                if (appid.equalsIgnoreCase(s)) {
                    return true;
                }
            }
        }

        return appid.equals(System.getProperty("ISC_JOB_ENGINE_APP_ID"));

    }

    /**
     * Joins the instance's app ids and the engine app id with ";"; if the property is unset, the
     * text "null" is appended.
     */
    static String getAppIds() {
        String appIds = StringUtil.join(Instance.getAppIds());
        String engineAppId = System.getProperty("ISC_JOB_ENGINE_APP_ID");
        return appIds + ";" + engineAppId;
    }

    /**
     * Returns how many instances were released, and fills counterMap with the number of instances
     * held per mutex id.
     */
    private int applyGlobalMutexInstances(Map<Long, Integer> counterMap) {
        List<DataRow> mutexInstances = queryGlobalMutexInstances();

        final String currentServerIns = TaskManager.getInstanceId();
        // Instances already owned by this server sort first, so the server keeps its own instances
        // before it tries anyone else's; the 1000000000 offset pushes foreign rows after all local
        // ones, and inside each group fseq decides the order.
        Collections.sort(mutexInstances, new Comparator<DataRow>() {
            @Override
            public int compare(DataRow a, DataRow b) {

                int aa = D.i(a.get("fseq")) + (currentServerIns.equals(a.get("finstance")) ? 0 : 1000000000);

                int bb = D.i(b.get("fseq")) + (currentServerIns.equals(b.get("finstance")) ? 0 : 1000000000);

                return Integer.compare(aa, bb);
            }
        });

        int serverInstanceCount = queryInstanceCount();
        // The fair share is ceil(instances / online servers), with a minimum of 1; for example, 5
        // instances and 2 servers give ceil(2.5) = 3. A count of 0 servers makes the double
        // division infinite, and the int cast turns that into Integer.MAX_VALUE, so every instance
        // is tried.
        int maxMutexInsCount = Math.max(1, (int)Math.ceil((double)mutexInstances.size() / (double)serverInstanceCount));

        int occupiedMutexInsCount = 0;
        int releasedMutexInsCount = 0;
        for (DataRow row : mutexInstances) {
            Long mutexId = D.l(row.get("fid"));

            // Every global mutex gets an entry of 0, so a mutex for which this server holds no
            // instance is still reported, and tryOccupyMutexInstance can add 1 without a null
            // check.
            counterMap.putIfAbsent(mutexId, 0);

            // The quota counts only successful locks; a row lost to another server does not use up
            // a slot, and the loop goes on to the next row.
            if (occupiedMutexInsCount < maxMutexInsCount) {
                occupiedMutexInsCount =
                    tryOccupyMutexInstance(row, counterMap, mutexId, currentServerIns, occupiedMutexInsCount);
            } else {
                releasedMutexInsCount = tryReleaseMutexInstance(row, currentServerIns, releasedMutexInsCount);
            }
        }

        return releasedMutexInsCount;
    }

    /**
     * unlock fails when this server holds no lock for the row, so only locks actually held are
     * counted. The owner columns are cleared only when the row names this server.
     */
    private int tryReleaseMutexInstance(DataRow row, String currentServerIns, int releasedMutexInsCount) {
        if (unlock(row)) {
            releasedMutexInsCount++;
            if (currentServerIns.equals(row.get("finstance"))) {
                setUnoccupied(row);
            }
        }
        return releasedMutexInsCount;
    }

    /**
     * lock() also returns true for a lock this server already holds, so instances kept from
     * earlier runs count again toward the quota and the thread count.
     */
    private int tryOccupyMutexInstance(DataRow row, Map<Long, Integer> counterMap, Long mutexId,
        String currentServerIns, int occupiedMutexInsCount) {
        if (lock(row)) {
            occupiedMutexInsCount++;

            counterMap.put(mutexId, counterMap.get(mutexId) + 1);

            // The row is written only when ownership moves to this server; a row it already owns
            // is left as it is.
            if (!currentServerIns.equals(row.get("finstance"))) {
                setOccupied(row, currentServerIns);
            }
        }
        return occupiedMutexInsCount;
    }

    /**
     * A blank finstance and fip, together with null times, mark the instance as free;
     * JobServerMonitor uses the same values when it resets instances that timed out.
     */
    private void setUnoccupied(DataRow row) {
        String sql = "UPDATE t_isc_job_mutex_instance SET finstance = ' ', fip = ' ', "
            + "flast_modified_time= null,foccupied_time=null WHERE fentryid=?";
        List<Object> params = Collections.singletonList(row.get("fentryid"));
        List<Integer> types = Collections.<Integer> singletonList(Types.BIGINT);

        Connection cn = TX.getConnection("ISCB", false);
        try {
            DbUtil.executeUpdate(cn, sql, params, types);
        } finally {
            DbUtil.close(cn, true);
        }
    }

    private void setOccupied(DataRow row, String currentInstanceId) {
        String sql = "UPDATE t_isc_job_mutex_instance SET finstance = ?, fip=?, flast_modified_time=?,foccupied_time=?"
            + " WHERE fentryid=?";
        Timestamp now = new Timestamp(System.currentTimeMillis());
        String fip = NetUtil.getServerId();
        List<Object> params = Arrays.<Object> asList(currentInstanceId, fip, now, now, row.get("fentryid"));
        List<Integer> types = Arrays.asList(Types.VARCHAR, Types.VARCHAR, Types.TIMESTAMP, Types.TIMESTAMP, Types.BIGINT);

        Connection cn = TX.getConnection("ISCB", false);
        try {
            DbUtil.executeUpdate(cn, sql, params, types);
        } finally {
            DbUtil.close(cn, true);
        }
    }

    /**
     * Counts the online server rows whose finstance_id ends with "@" plus the current cluster id.
     */
    private int queryInstanceCount() {
        String cluster = TaskManager.getClusterId();
        String sql = "SELECT count(*) AS c FROM T_ISCB_SERVER_INSTANCE where finstance_id LIKE ? and fis_online='1'";
        List<Object> params = Collections.<Object> singletonList("%@" + cluster);
        List<Integer> types = Collections.<Integer> singletonList(Types.VARCHAR);

        Connection cn = TX.getConnection("ISCB", true);
        try {
            return D.i(DbUtil.executeScalar(cn, sql, params, types));
        } finally {
            DbUtil.close(cn);
        }
    }

    private List<DataRow> queryGlobalMutexInstances() {
        // The fseq ordering in this query is replaced by the owner-first sort in
        // applyGlobalMutexInstances.
        String sql = "SELECT fentryid, fid, fseq, finstance FROM t_isc_job_mutex_instance ORDER BY fseq";

        Connection cn = TX.getConnection("ISCB", true);
        try {
            return DbUtil.executeList(cn, sql, Collections.emptyList(), Collections.emptyList());
        } finally {
            DbUtil.close(cn);
        }
    }

    private List<DataRow> queryLocalMutexes() {
        String sql = "SELECT fid, fmax_threads, fappid FROM t_isc_job_mutex WHERE fscope = 'LOCAL'";
        Connection cn = TX.getConnection("ISCB", true);
        try {
            return DbUtil.executeList(cn, sql, Collections.emptyList(), Collections.emptyList());
        } finally {
            DbUtil.close(cn);
        }
    }

    /**
     * A key that is already in this account's container is treated as held, with no new call to
     * the lock service. When tryLock fails, the newly created lock is closed and not kept.
     */
    private static boolean lock(DataRow row) {
        Map<String, DLock> locks = getLockContainer();
        String key = generateKey(row);

        if (locks.containsKey(key)) {
            return true;
        }

        DLock dlock = DLock.create(key);
        if (dlock.tryLock()) {
            locks.put(key, dlock);
            return true;
        } else {
            dlock.close();
            return false;
        }
    }

    /**
     * Removing the key before closing the lock means a later lock() call has to acquire the lock
     * again.
     */
    private static boolean unlock(DataRow row) {
        Map<String, DLock> locks = getLockContainer();
        String key = generateKey(row);
        DLock dlock = locks.remove(key);
        if (dlock == null) {
            return false;
        }
        dlock.close();
        return true;
    }

    /**
     * The key is scoped by account and fentryid, so the same entry id under different accounts
     * uses separate locks.
     */
    private static String generateKey(DataRow row) {
        return "isc/job/mutex/" + RequestContext.get().getAccountId() + "/" + row.get("fentryid");
    }

    /**
     * The method is synchronized so that the get and the put happen together; without it, two
     * threads could each create a map for the same account, and locks stored in the replaced map
     * would be lost.
     */
    private synchronized static Map<String, DLock> getLockContainer() {
        String accountId = RequestContext.get().getAccountId();
        Map<String, DLock> locks = ALL_LOCKS.get(accountId);
        if (locks == null) {
            ALL_LOCKS.put(accountId, locks = new ConcurrentHashMap<String, DLock>());
        }
        return locks;
    }

    /**
     * Maps account id to that account's held locks, keyed by generateKey.
     */
    private static final Map<String, Map<String, DLock>> ALL_LOCKS = new ConcurrentHashMap<String, Map<String, DLock>>();

    /**
     * Releases every lock the current account holds. A failure to close one lock is logged, and
     * the loop goes on with the rest.
     */
    public static void clear() {
        RequestContext ctx = RequestContext.get();
        String key = ctx.getAccountId();
        Map<String, DLock> map = ALL_LOCKS.remove(key);
        if (map != null) {
            for (DLock m : map.values()) {
                try {
                    m.close();
                } catch (Throwable e) {
                    logger.warn("关闭分布式锁发生异常,lock=" + m, e);
                }
            }
        }
    }

    private static Log logger = LogFactory.getLog(JobMutexLoader.class);

}
