/*
 * Periodically finds data copy executions in state R or C whose modify time lies inside a
 * look-back window, and resubmits any the job engine no longer holds. Only the master node scans.
 * Each scan skips rows modified in the last 20 minutes, since DataCopyTaskState keeps refreshing
 * the modify time of running executions. R rows are reset to C before resubmission.
 */
package kd.isc.iscb.platform.core.dc;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;

import kd.bos.db.tx.TX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.task.Task;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

/**
 * 周期检测无效的数据交换执行实例 <br>
 * 
 *
 */
public class DataCopyTaskMonitor implements Task {

	private static final int INTERVAL = 1200_000;

	private String id;

	/**
	 * 86,400,000 ms (24 hours) for the first scan, narrowed to 2 hours after every run.
	 */
	private int lookBackMillis = 86400_000;

	private static final int SKIP_RECENT_MILLIS = 1200_000;

	DataCopyTaskMonitor(String accountId) {
		id = "DataCopyTaskMonitor:" + accountId;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void run() {
		if (!JobEngine.isMaster()) {
			ScheduleManager.submit(this, 60);
			return;
		}
		boolean exit = false;
		try {
			long now = System.currentTimeMillis();
			Timestamp lbound = new Timestamp(now - lookBackMillis);
			Timestamp ubound = new Timestamp(now - SKIP_RECENT_MILLIS);
			List<DataRow> list = searchInactiveTasks(lbound, ubound);
			loadInactiveTasks(list);
		} catch (Throwable e) {
			logger.warn("DataCopyTaskMonitor failed.", e);
			String message = e.getMessage();
			if (message != null) {
				// A message containing "doesn't exist" or "unknown" sets exit, which skips
				// rescheduling in finally and stops the monitor for good. Other errors keep it
				// running.
				exit = message.contains("doesn't exist") || message.contains("unknown");
			}
		} finally {
			if (!exit) {
				lookBackMillis = 2 * 3600_000;
				// The next scan is queued with a delay of 1200; the window then spans 2 hours back
				// to 20 minutes ago.
				ScheduleManager.submit(this, 1200);
			}
		}
	}

	private static void loadInactiveTasks(List<DataRow> list) {
		int count = 0;
		for (DataRow e : list) {
			long executionId = D.l(e.get("fid"));
			// Executions whose job is already held by the engine are skipped, so a live job is not
			// submitted twice.
			if (JobEngine.existsJobWithOwnerId(executionId)) {
				continue;
			}

			boolean first = true;
			// An R row reaching here has not been refreshed for at least 20 minutes. It is reset
			// to C, and the job runs with first set to false.
			if ("R".equals(e.get("fstate"))) {
				DataCopyTaskState.restoreState(executionId);
				first = false;
			}
			String number = (String)e.get("fnumber");
			int priority = D.i(e.get("fpriority"));
			long mutex = D.l(e.get("fjob_mutex"));

			JobEngine.submit(new DataCopyJob(number, false, executionId, first, mutex, priority));
			count++;
		}
		if (count > 0) {
			logger.info(count + " tasks reloaded.");
		}
	}

	private static List<DataRow> searchInactiveTasks(Timestamp startTime, Timestamp endTime) {
		Connection cn = TX.getConnection("ISCB", false);
		try {
			String sql = "SELECT e.fid,e.fstate,e.fnumber,e.fjob_mutex,t.fpriority FROM T_ISC_DATA_COPY_EXECUTION e INNER JOIN t_isc_data_copy_trigger t ON e.fdata_copy_trigger = t.fid" + 
					" WHERE e.fstate in ('R','C') and e.fmodifytime > ? and e.fmodifytime < ? ORDER BY e.fstate DESC";
			return DbUtil.executeList(cn, sql, Arrays.asList(new Object[]{startTime, endTime}), Arrays.asList(new Integer[]{Types.TIMESTAMP, Types.TIMESTAMP}));
		} finally {
			DbUtil.close(cn, false);
		}
	}

	private static Log logger = LogFactory.getLog(DataCopyTask.class);
}
