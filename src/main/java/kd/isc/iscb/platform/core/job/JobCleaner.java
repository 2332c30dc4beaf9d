/*
 * A scheduled task that deletes old TERMINATED rows of t_isc_job_inst with one statement and then
 * resubmits itself with a delay of 3600.
 */
package kd.isc.iscb.platform.core.job;

import java.sql.Timestamp;
import java.sql.Types;
import java.util.Collections;
import java.util.UUID;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.task.Task;
import kd.isc.iscb.util.db.DbUtil;

/**
 * 每小时删除一次7天前已取消（TERMINATED）的作业；完成和失败的作业由日志清理（LogEnum）按用户的设置删除。
 */
final class JobCleaner implements Task {

	/**
	 * 7 * 24 * 3600 * 1000L = 604,800,000 ms; the L on the last factor makes that multiplication
	 * long.
	 */
	private static final long KEEP_TIME = 7 * 24 * 3600 * 1000L;

	@Override
	public void run() {
		try {
			String sql = "DELETE FROM t_isc_job_inst WHERE fstate='TERMINATED' AND fscheduled_time<?";
			DbUtil.executeUpdate("ISCB", sql, Collections.singletonList(new Timestamp(System.currentTimeMillis() - KEEP_TIME)),
					Collections.singletonList(Types.TIMESTAMP));
		} catch (Throwable e) {
			logger.warn("isc_job_cleaner_failed", e);
		} finally {
			// In finally so a failed delete, already logged, does not end the hourly cycle.
			ScheduleManager.submit(this, 3600);
		}
	}

	@Override
	public String getId() {
		return id;
	}

	private final String id = UUID.randomUUID().toString();
	private static final Log logger = LogFactory.getLog(JobCleaner.class);
}
