/*
 * A self-rescheduling task that sets RUNNING rows of t_isc_job_inst to FAILED, with a remark and
 * modified time, when no live instance can still finish them.
 */
package kd.isc.iscb.platform.core.job;

import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.UUID;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.task.Task;
import kd.isc.iscb.platform.core.task.TaskManager;
import kd.isc.iscb.util.db.DbUtil;

/**
 * 每600秒检查一次运行中的作业：本实例启动前遗留的，或执行它的实例已不在线的作业，
 * 不会再有线程把它们结束，因此置为失败。
 */
final class JobMonitor implements Task {

	/**
	 * Set once when the class initializes, so jobs on this host that started earlier belong to a
	 * previous run of the instance.
	 */
	private static final long START_TIME = System.currentTimeMillis();

	@Override
	public void run() {
		try {
			failOrphanedJobs();
		} catch (Throwable e) {
			logger.warn("isc_job_monitor_failed", e);
		} finally {
			// In finally so an error, already logged, does not stop the 600 cycle.
			ScheduleManager.submit(this, 600);
		}
	}

	private void failOrphanedJobs() {
		String instance = TaskManager.getInstanceId();
		// AND binds tighter than OR: a row matches if it ran on this instance and started before
		// START_TIME, or ran on another host absent from the online rows of
		// T_ISCB_SERVER_INSTANCE.
		String sql = "UPDATE t_isc_job_inst SET fstate='FAILED', fremark=?, fmodified_time=? WHERE fstate='RUNNING'"
				+ " AND (fhost=? AND fstarted_time<? OR fhost<>? AND fhost NOT IN"
				+ " (SELECT finstance_id FROM T_ISCB_SERVER_INSTANCE WHERE fis_online='1'))";
		String remark = ResManager.loadKDString("执行作业的服务器已停止，作业中断。", "JobMonitor_0", "isc-iscb-platform-core", new Object[0]);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// Values bind in placeholder order: remark, now, this instance, START_TIME, this instance
		// again.
		DbUtil.executeUpdate("ISCB", sql, Arrays.asList(remark, now, instance, new Timestamp(START_TIME), instance),
				Arrays.asList(Types.VARCHAR, Types.TIMESTAMP, Types.VARCHAR, Types.TIMESTAMP, Types.VARCHAR));
	}

	@Override
	public String getId() {
		return id;
	}

	private final String id = UUID.randomUUID().toString();
	private static final Log logger = LogFactory.getLog(JobMonitor.class);
}
