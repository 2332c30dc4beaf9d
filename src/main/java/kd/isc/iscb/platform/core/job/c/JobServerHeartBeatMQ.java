/*
 * Heartbeat task for the cluster. Each run stamps this instance's id in the local map, removes
 * stale entries, and broadcasts mqAccept so that every node stamps the same id in its own map.
 * isActive answers from that map, which JobServerMonitor reads between its database scans. The
 * task resubmits itself in finally every HEART_BEAT_INTERVAL (15 by default), so an exception does
 * not end the heartbeat.
 */
package kd.isc.iscb.platform.core.job.c;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.broadcast.BroadcastService;
import kd.isc.iscb.platform.core.task.DaemonTask;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.task.TaskManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.NetUtil;

public class JobServerHeartBeatMQ implements DaemonTask {

    private final String id = UUID.randomUUID().toString();

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void run() {
        try {
            writeFirstLog();

            String instanceId = TaskManager.getInstanceId();
            mqAccept(instanceId);

            cleanupHeartBeats(System.currentTimeMillis());

            Object[] params = new Object[] {instanceId};
            String clazz = JobServerHeartBeatMQ.class.getName();
            BroadcastService.broadcastMessageWithApp("iscb", clazz, "mqAccept", params); // broadcast
        } finally {
            ScheduleManager.submit(this, HEART_BEAT_INTERVAL);
        }
    }

    private boolean first = true;

    private void writeFirstLog() {
        if (first) {
            logger.info("JobServerHeartBeatMQ@" + TaskManager.getInstanceId() + "@" + NetUtil.getServerId()
                + " started.");
            first = false;
        }
    }

    /**
     * The lowest possible priority value.
     */
    @Override
    public long getPriority() {
        return Long.MIN_VALUE;
    }

    /**
     * When an id is longer than 100 characters, or the map already holds more than 1000 entries,
     * only ids already present are refreshed; new ids are dropped, which caps how far the map can
     * grow.
     */
    public static void mqAccept(String instanceId) {
        if (instanceId.length() > 100 || heartBeats.size() > 1000) {
            if (!heartBeats.containsKey(instanceId)) {
                return;
            }
        }
        long now = System.currentTimeMillis();
        heartBeats.put(instanceId, now);
    }

    /**
     * The deadline is 5 intervals back (75,000 ms with the default 15). Iterating over a key array
     * copied up front lets the loop remove entries while broadcasts keep adding them.
     */
    private static void cleanupHeartBeats(long now) {
        try {
            long deadline = now - HEART_BEAT_INTERVAL * 1000 * 5;
            for (String key : heartBeats.keySet().toArray(new String[0])) {
                long ts = D.l(heartBeats.get(key));
                if (ts < deadline) {
                    heartBeats.remove(key);
                }
            }
        } catch (Throwable e) {
            logger.error("incredible_error", e);
        }
    }

    /**
     * An instance counts as active if it was stamped within 3 intervals (45,000 ms with the
     * default 15). An id that was never stamped, or was already cleaned up, is inactive.
     */
    public static boolean isActive(String instanceId) {
        Long ms = heartBeats.get(instanceId);
        if (ms == null) {
            return false;
        }

        long now = System.currentTimeMillis();
        if (now - ms <= HEART_BEAT_INTERVAL * 1000 * 3) {
            return true;
        } else {
            return false;
        }
    }

    private static Log logger = LogFactory.getLog(JobServerHeartBeatMQ.class);

    private static final ConcurrentHashMap<String, Long> heartBeats = new ConcurrentHashMap<String, Long>();

    /**
     * The interval is read once, from the isc_job_server_heart_beat_interval system property; if
     * reading it fails, 15 is used.
     */
    private static final int HEART_BEAT_INTERVAL;
    static {
        int interval = 15;
        try {
            interval = D.i(System.getProperty("isc_job_server_heart_beat_interval", "15"));
        } catch (Throwable e) {
            interval = 15;
        }
        HEART_BEAT_INTERVAL = interval;
    }
}
