/*
 * Keeps a running data comparison's row in t_isc_data_comp_exe current and moves that row between
 * states. As a DaemonTask, run writes the runner's Counter into the row and resubmits itself to
 * ScheduleManager while the runner is running, so the heartbeat ends on the first run after the
 * runner stops. The static setStarting, setWaiting and setFailed change fstate directly. The first
 * two act only when the row still holds the expected state, so two callers cannot both move it.
 */
package kd.isc.iscb.platform.core.datacomp;

import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.datacomp.param.Counter;
import kd.isc.iscb.platform.core.task.DaemonTask;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

/**
 * Heartbeat of a running comparison and the state moves of t_isc_data_comp_exe.
 */
public final class DataCompTaskState implements DaemonTask {

	/**
	 * Delay passed to ScheduleManager.submit between heartbeats.
	 */
	private static final int INTERVAL = 2;

	private final DataCompRunner runner;
	private final String id = UUID.randomUUID().toString();

	public DataCompTaskState(DataCompRunner runner) {
		this.runner = runner;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void run() {
		// Once the runner has stopped, the task is not resubmitted and no further refresh happens.
		if (runner.isRunning()) {
			refresh();
			ScheduleManager.submit(this, INTERVAL);
		}
	}

	private void refresh() {
		Counter c = runner.getParam().getCounter();
		// Only a row still in R is touched, so a row that has left R keeps the counts it had when
		// it left.
		String sql = "UPDATE t_isc_data_comp_exe SET fmodifytime=?, fsource_count=?, ftar_no_exist_count=?, ftar_no_syn_count=?, ffailed_count=? WHERE fstate='R' AND fid=?";
		List<Object> values = Arrays.asList(new Timestamp(System.currentTimeMillis()), c.getTotal_count(),
				c.getNot_exist_count(), c.getNot_update_count(), c.getFailed_count(),
				D.l(runner.getParam().getExecutionId()));
		List<Integer> types = Arrays.asList(Types.TIMESTAMP, Types.INTEGER, Types.INTEGER, Types.INTEGER,
				Types.INTEGER, Types.BIGINT);
		// A failed write is only logged, so the heartbeat keeps rescheduling.
		try {
			update(sql, values, types);
		} catch (Throwable e) {
			logger.warn("failed to update data comparison state.", e);
		}
	}

	/**
	 * S and X refuse; any other state moves to R only if the row still holds it.
	 */
	static boolean setStarting(long id, String state) {
		if ("S".equals(state) || "X".equals(state)) {
			return false;
		}
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// The condition fstate=? makes this a compare-and-set: if another caller changed the state
		// first, zero rows match and false is returned. Each successful start clears fend_time and
		// raises fexecute_count by one.
		String sql = "UPDATE t_isc_data_comp_exe SET fmodifytime=?, fstart_time=?, fend_time=null, fstate='R', fexecute_count=fexecute_count+1 WHERE fid=? AND fstate=?";
		return update(sql, Arrays.asList(now, now, id, state),
				Arrays.asList(Types.TIMESTAMP, Types.TIMESTAMP, Types.BIGINT, Types.VARCHAR)) == 1;
	}

	static boolean setWaiting(long id, String state) {
		// Same compare-and-set as setStarting; it moves the row to W without touching its times or
		// counts.
		String sql = "UPDATE t_isc_data_comp_exe SET fmodifytime=?, fstate='W' WHERE fid=? AND fstate=?";
		return update(sql, Arrays.asList(new Timestamp(System.currentTimeMillis()), id, state),
				Arrays.asList(Types.TIMESTAMP, Types.BIGINT, Types.VARCHAR)) == 1;
	}

	/**
	 * Sets F whatever the state; false only when the update itself fails.
	 */
	static boolean setFailed(long id) {
		try {
			Timestamp now = new Timestamp(System.currentTimeMillis());
			// fend_time is stamped with the same moment as fmodifytime.
			String sql = "UPDATE t_isc_data_comp_exe SET fmodifytime=?, fend_time=?, fstate='F' WHERE fid=?";
			update(sql, Arrays.asList(now, now, id), Arrays.asList(Types.TIMESTAMP, Types.TIMESTAMP, Types.BIGINT));
			return true;
		} catch (Exception e) {
			logger.warn("failed to set data comparison failed.", e);
			return false;
		}
	}

	private static int update(String sql, List<Object> values, List<Integer> types) {
		return DbUtil.executeUpdate("ISCB", sql, values, types);
	}

	private static Log logger = LogFactory.getLog(DataCompTaskState.class);
}
