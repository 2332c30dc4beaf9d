/*
 * Watchdog that runs every 10 seconds to find the live members of the cluster. It marks dead
 * instances offline, elects the live instance id that sorts highest as master, and asks
 * JobMutexLoader to rebalance when timed-out mutex instances were freed or when the number of live
 * servers changed. Every 20 minutes the membership comes from the server-instance table; in
 * between, members from the last database scan are checked against the heartbeat map of
 * JobServerHeartBeatMQ. Since nextDbCheckTime starts at 0 and moves forward only after a
 * successful database pass, the MQ path always has members from an earlier scan.
 */
package kd.isc.iscb.platform.core.job.c;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;

import kd.bos.db.tx.TX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.dc.DataCopyTask;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.task.DaemonTask;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.task.TaskManager;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

public class JobServerMonitor implements DaemonTask {

    /**
     * The live-server count from the previous pass; it is compared with the new count to decide
     * whether a rebalance is needed.
     */
    private int serverCount;
    private Map<String, String> members;
    private long nextDbCheckTime = 0;

    @Override
    public void run() {
        int delay = 10;// 10秒检查一次，看看是否有挂掉的服务器

        try {
            long now = System.currentTimeMillis();
            if (now > nextDbCheckTime) {
                int serverCount = scanMembersFromDB();
                notifyJobMutexLoader(serverCount);
                this.serverCount = serverCount;
                nextDbCheckTime = now + 20 * 60 * 1000L;// 20分钟后主动查询DB的成员表一次
            } else {
                int serverCount = scanMembersFromMQ();
                notifyJobMutexLoader(serverCount);
                this.serverCount = serverCount;
            }
        } catch (Throwable e) {
            // After a failure the next run waits 20 minutes instead of 10 seconds, and
            // nextDbCheckTime is left as it was.
            delay = 20 * 60;// 20分钟后再执行
            logger.warn("data_copy_cluster_monitor_failed.", e);
        } finally {
            ScheduleManager.submit(this, delay);
        }
    }

    /**
     * This must run before the caller stores the new count in this.serverCount, or the comparison
     * would always see equal values.
     */
    private void notifyJobMutexLoader(int serverCount) {
        if (clearTimeoutJobMutexInstances()) {
            JobMutexLoader.refreshAll();
        } else if (serverCount != this.serverCount) {
            JobMutexLoader.refreshAll();
        }
    }

    /**
     * Resets every mutex instance not modified within the last 40 minutes to the free state, and
     * reports whether any row changed.
     */
    private boolean clearTimeoutJobMutexInstances() {
        Connection cn = TX.getConnection("ISCB", false);
        try {
            String sql = "UPDATE t_isc_job_mutex_instance SET finstance = ' ', fip = ' ', "
                + "flast_modified_time = null, foccupied_time = null WHERE flast_modified_time < ?";
            int affected = DbUtil.executeUpdate(cn, sql, Collections.<Object> singletonList(new Timestamp(calcDeadline())),
                Collections.<Integer> singletonList(Types.TIMESTAMP));
            return affected > 0;
        } finally {
            DbUtil.close(cn, true);
        }
    }

    /**
     * A row older than the 40-minute deadline is set offline; every other online row becomes a
     * member. The master election starts from this server's own id.
     */
    private int scanMembersFromDB() {
        long deadline = calcDeadline();

        HashMap<String, String> members = new HashMap<String, String>(16);

        String master = TaskManager.getInstanceId();
        for (DataRow item : loadMembers()) {

            String instanceId = D.s(item.get("finstance_id"));
            if (D.t(item.get("flast_modified_time")).getTime() < deadline) {
                doSetAsOffline(instanceId);
            } else {
                members.put(instanceId, (String) item.get("fdeploy_info"));

                master = selectMaster(master, instanceId);
            }
        }

        JobEngine.setMaster(master);

        this.members = members;

        return members.size();
    }

    /**
     * Only members from the last database scan whose deploy info starts with this cluster's
     * virtual id are checked. Members without a recent heartbeat are set offline and left out of
     * the new member map.
     */
    private int scanMembersFromMQ() {
        HashMap<String, String> members = new HashMap<String, String>(16);

        String master = TaskManager.getInstanceId();
        String deployInfoPrefix = JobServerState.getClusterVirtualId();
        for (Entry<String, String> e : this.members.entrySet()) {
            String deployInfo = e.getValue();
            if (deployInfo.startsWith(deployInfoPrefix)) {
                String instanceId = e.getKey();
                if (JobServerHeartBeatMQ.isActive(instanceId)) {
                    members.put(instanceId, e.getValue());

                    master = selectMaster(master, instanceId);
                } else {
                    doSetAsOffline(instanceId);
                }
            }
        }

        JobEngine.setMaster(master);

        this.members = members;

        return members.size();
    }

    private long calcDeadline() {
        // The deadline is 2 × 20 minutes = 2,400,000 ms before now.
        return System.currentTimeMillis() - 2 * 20 * 60 * 1000L;// 死亡期限是40分钟
    }

    /**
     * The greater string wins; for example, "a@c" against "b@c" makes "b@c" the master.
     */
    private String selectMaster(String master, String instanceId) {
        if (instanceId.compareTo(master) > 0) {
            master = instanceId;
        }
        return master;
    }

    /**
     * JobEngine is notified, with a time 5 seconds ahead, only when the row really changed state.
     * An error is logged so that the scan can continue with the other members.
     */
    private void doSetAsOffline(String instanceId) {
        try {
            if (setAsOffLine(instanceId)) {
                JobEngine.notify(System.currentTimeMillis() + 5000);
            }
        } catch (Throwable e) {
            logger.warn("reset_inative_member_failed.", e);
        }
    }

    private List<DataRow> loadMembers() {
        Connection cn = TX.getConnection("ISCB", true);
        try {
            String sql = "SELECT " + "finstance_id" + ',' + "flast_modified_time" + ',' + "fdeploy_info" + "  FROM "
                + "T_ISCB_SERVER_INSTANCE" + "  WHERE " + "fis_online" + " = '1'";
            return DbUtil.executeList(cn, sql, Collections.<Object> emptyList(), Collections.<Integer> emptyList());
        } finally {
            DbUtil.close(cn, false);
        }
    }

    /**
     * The fis_online='1' condition makes a repeat call update nothing and return false, so each
     * instance triggers the notification only once.
     */
    private boolean setAsOffLine(String instanceId) throws SQLException {
        Connection cn = TX.getConnection("ISCB", false);
        try {

            Timestamp now = new Timestamp(System.currentTimeMillis());

            String sql = "UPDATE " + "T_ISCB_SERVER_INSTANCE" + " SET " + "fis_online" + "='0', " + "flast_modified_time"
                + "=? WHERE " + "fis_online" + "='1' AND " + "finstance_id" + "=?";
            return DbUtil.executeUpdate(cn, sql, D.asList(now, instanceId), D.asList(Types.TIMESTAMP, Types.VARCHAR)) > 0;
        } finally {
            DbUtil.close(cn, true);
        }
    }

    @Override
    public String getId() {
        return id;
    }

    private String id = UUID.randomUUID().toString();

    private static Log logger = LogFactory.getLog(DataCopyTask.class);

}
