/*
 * Periodically deletes old rows from the resource event log table and then schedules itself again.
 * run works out two cutoff times from the current clock and passes them to execute. execute runs a
 * single DELETE with both cutoffs bound as timestamps, on its own ISCB connection. Any failure is
 * caught and logged as a warning, so the resubmission to ScheduleManager at the end of run always
 * happens.
 */
package kd.isc.iscb.platform.core.connector.ischub.job;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;

import kd.bos.db.tx.TX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.task.Task;
import kd.isc.iscb.util.db.DbUtil;

public class EventLogCleaner implements Task {
    // 删除过期的事件日志：C/R/S 状态与 F 状态分别使用不同的截止时间
    private static String sql = "DELETE FROM t_isc_res_evt_log WHERE (fstate in ('C','R','S') AND fmodified_time<=?) OR (fstate='F' AND fmodified_time<=?)";

    private String id;

    public EventLogCleaner(String accountId) {
        // The account id is folded into the task id returned by getId, so each account gets its
        // own cleaner identity.
        this.id = "HUB_C:" + accountId;
    }

    @Override
    public void run() {
        try {
            long now = System.currentTimeMillis();

            // The products stay within int range: 24*60*60*1000 = 86,400,000 ms here, and 7 times
            // that is 604,800,000 ms below.
            Timestamp t1 = new Timestamp(now - (24 * 60 * 60 * 1000));// 非失败日志最近1天
            Timestamp t2 = new Timestamp(now - (7 * 24 * 60 * 60 * 1000));// 失败日志最近7天

            execute(sql, t1, t2);

        } catch (Throwable e) {
            logger.warn("EventLogCleaner", e);
        }

        // Placed after the try/catch, so a failed delete still leads to the next run.
        ScheduleManager.submit(this, 3600);// 再次提交调度
    }

    private void execute(String sql, Timestamp t1, Timestamp t2) {
        Connection cn = TX.getConnection("ISCB", false);
        try {
            DbUtil.executeUpdate(cn, sql, Arrays.asList(t1, t2), Arrays.asList(Types.TIMESTAMP, Types.TIMESTAMP));
        } finally {
            DbUtil.close(cn, true);
        }
    }

    @Override
    public String getId() {
        return id;
    }

    private static Log logger = LogFactory.getLog(EventLogCleaner.class);
}
