/*
 * Publishes a periodic heartbeat for this server instance. Each run upserts the instance's row in
 * T_ISCB_SERVER_INSTANCE with its address, online flag, start time and deployment info. It then
 * touches the last-modified time of the job mutex rows owned by the same instance id. Both writes
 * share one connection. The task resubmits itself through ScheduleManager after every run, so the
 * heartbeat repeats for as long as the scheduler runs it.
 */
package kd.isc.iscb.platform.core.job.c;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.db.tx.TX;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.dc.DataCopyTask;
import kd.isc.iscb.platform.core.job.JobLoader;
import kd.isc.iscb.platform.core.task.DaemonTask;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.task.TaskManager;
import kd.isc.iscb.util.connector.TableUtil;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * <code>JobServerState</code> 表示后台任务引擎的服务器状态
 */
public class JobServerState implements DaemonTask {
	public final static int REFRESH_INTERVAL = 1200;
	/**
	 * Captured once when the class loads, so every refresh writes the same start time for this
	 * JVM.
	 */
	private final static Timestamp START_TIME = new Timestamp(System.currentTimeMillis());

	@Override
	public void run() {
		try {
			// Any failure here, including an Error, is only logged. The finally block still
			// resubmits the task, so one bad refresh does not end the heartbeat loop.
			refreshState();
		} catch (Throwable e) {
			logger.warn("refresh_isc_server_state_failed", e);
		} finally {
			ScheduleManager.submit(this, REFRESH_INTERVAL);
		}
	}

	private void refreshState() {
		Connection cn = TX.getConnection("ISCB", false);
		try {
			refreshServerInstanceState(cn);
			refreshJobMutexState(cn);
		} finally {
			DbUtil.close(cn, true);
		}
	}

	/**
	 * Updates only rows whose finstance matches this instance id, stamping them with the current
	 * time. If the instance owns no mutex rows, nothing changes.
	 */
	private void refreshJobMutexState(Connection cn) {
		String sql = "UPDATE t_isc_job_mutex_instance SET flast_modified_time = ? WHERE finstance = ?";
		List<Object> params = Arrays.asList(new Timestamp(System.currentTimeMillis()), TaskManager.getInstanceId());
		List<Integer> types = Arrays.asList(Types.TIMESTAMP, Types.VARCHAR);
		DbUtil.executeUpdate(cn, sql, params, types);
	}

	/**
	 * Acts as an upsert: it tries an update first and inserts only when TableUtil.update reports
	 * that no row was updated.
	 */
	private void refreshServerInstanceState(Connection cn) {
		Table table = getTable(cn);
		Map<String, Object> data = prepareData();
		if (!TableUtil.update(cn, table, data)) {
			TableUtil.insert(cn, table, data);
		}
	}

	private Map<String, Object> prepareData() {
		String finstance_id = TaskManager.getInstanceId();
		String appIds = JobMutexLoader.getAppIds();
		// The row key is a 64-bit MD5-based hash of the UTF-8 instance id, so the same instance id
		// always maps to the same fid across refreshes and restarts.
		long fid = Hash.md5i64(finstance_id.getBytes(D.UTF_8));
		String fip = NetUtil.getServerId();
		Timestamp flast_modified_time = new Timestamp(System.currentTimeMillis());
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("finstance_id", finstance_id);
		data.put("fid", fid);
		data.put("fip", fip);
		data.put("fis_online", "1");
		data.put("flast_modified_time", flast_modified_time);
		data.put("fstart_time", START_TIME);
		// Joins the cluster, account and queue tag with the JobLoader flag and app ids, then trims
		// the result to 150 characters for fdeploy_info.
		String info =getClusterVirtualId()+"JobLoader:"+JobLoader.isEnabled()+";appIds:"+appIds;
		String deployInfo = StringUtil.trim(info,150);
		data.put("fdeploy_info",deployInfo);
		return data;
	}
	/**
	 * Reads the account from the current RequestContext, so it must run on a thread that has one.
	 * A missing mq.debug.queue.tag property is rendered as "null" in the string.
	 */
	public static String getClusterVirtualId(){
		RequestContext context = RequestContext.get();
		String accountId = context.getAccountId();
		String clusterName = Instance.getClusterName();
		String mqTag = System.getProperty("mq.debug.queue.tag");
		return clusterName+"/"+accountId+"/mqTag:"+mqTag+";";
	}

	/**
	 * Builds the table metadata on the first call and reuses it on later refreshes.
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

	@Override
	public long getPriority() {
		return Long.MIN_VALUE + 1;
	}

	private Table table;
	private String id = UUID.randomUUID().toString();

	private static Log logger = LogFactory.getLog(DataCopyTask.class);
}
