/*
 * Reads the ids of all valid schedules and submits one JobScheduleTrigger per id to
 * ScheduleManager, which starts each schedule's self-resubmitting trigger loop.
 */
package kd.isc.iscb.platform.core.job.schedule;

import java.sql.Connection;
import java.util.Collections;
import java.util.UUID;

import kd.bos.db.tx.TX;
import kd.isc.iscb.platform.core.task.LightTask;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

/**
 * <code>JobScheduleLoader</code> 表示为所有有效的后台任务调度提交定时触发任务的轻任务
 */
public class JobScheduleLoader implements LightTask {

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void run() {
		// Opens the connection with the second argument set to true, unlike the update paths,
		// which pass false. The connection is closed in finally even if submission fails midway.
		Connection cn = TX.getConnection("ISCB", true);
		try {
			String sql = "SELECT fid FROM t_isc_job_schedule_t WHERE fis_valid = '1'";
			for (DataRow row : DbUtil.executeList(cn, sql, Collections.emptyList(), Collections.emptyList())) {
				long scheduleId = D.l(row.get("fid"));
				ScheduleManager.submit(new JobScheduleTrigger(scheduleId), 3);
			}
		} finally {
			DbUtil.close(cn, true);
		}
	}

	private String id = UUID.randomUUID().toString();

}
