/*
 * Cleanup task that reschedules itself: it deletes server-instance rows whose last modification is
 * older than KEEP_TIME (86,400,000 ms, that is 24 hours), then submits itself again after
 * REFRESH_INTERVAL (7200, two hours). A failure is caught and logged before the resubmit, so one
 * failed delete does not stop later runs.
 */
package kd.isc.iscb.platform.core.job.c;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Collections;
import java.util.UUID;

import kd.bos.db.tx.TX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.dc.DataCopyTask;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.task.Task;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Table;

public class JobServerCleaner implements Task {

    private static final long KEEP_TIME = 24 * 60 * 60 * 1000;

    public static final int REFRESH_INTERVAL = 2 * 60 * 60;// 2小时

    private Table table;

    @Override
    public void run() {

        try {
            deleteObsoleteInstances();
        } catch (Throwable e) {
            logger.warn("refresh_isc_server_state_failed", e);
        }
        ScheduleManager.submit(this, REFRESH_INTERVAL);

    }

    private void deleteObsoleteInstances() {
        Connection cn = TX.getConnection("ISCB", false);
        try {
            getTable(cn);

            // The cutoff is the current time minus 24 hours; for example, a run at 10:00 deletes
            // rows last modified before 10:00 on the previous day.
            String sql = "DELETE FROM " + "T_ISCB_SERVER_INSTANCE" + " WHERE " + "flast_modified_time" + "<?";
            Timestamp time = new Timestamp(System.currentTimeMillis() - KEEP_TIME);
            DbUtil.executeUpdate(cn, sql, Collections.singletonList(time), Collections.singletonList(Types.TIMESTAMP));
        } finally {
            DbUtil.close(cn, true);
        }
    }

    /**
     * Builds the Table wrapper on the first call and caches it in the field for later runs.
     */
    private Table getTable(Connection cn) {
        Table table = this.table;
        if (table == null) {
            this.table = table = new Table(cn, "T_ISCB_SERVER_INSTANCE", ' ');
        }

        return table;
    }

    @Override
    public String getId() {
        return id;
    }

    private String id = UUID.randomUUID().toString();

    private static Log logger = LogFactory.getLog(DataCopyTask.class);
}
