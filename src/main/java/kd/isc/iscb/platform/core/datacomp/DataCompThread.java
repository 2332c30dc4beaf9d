/*
 * Runs one data-comparison execution as a job. run takes a distributed lock keyed by the execution
 * id. With the lock it performs the comparison; without it, it marks the execution waiting and
 * resubmits itself 15 seconds later. The comparison path builds a DataCompRunner from the loaded
 * execution record, moves the task to its starting state, runs the runner, and writes COMPLETE,
 * TERMINATED or FAILED into t_isc_job_inst. Progress and summary methods read the runner's
 * Counter, so they return empty or default values until init has created the runner.
 */
package kd.isc.iscb.platform.core.datacomp;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.datacomp.factory.DataCompFactory;
import kd.isc.iscb.platform.core.datacomp.param.Counter;
import kd.isc.iscb.platform.core.datacomp.param.DataCompSchema;
import kd.isc.iscb.platform.core.datacomp.util.IProgressRefresher;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.params.Callback;
import kd.isc.iscb.platform.core.task.LightTask;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.misc.StringUtil;

public class DataCompThread implements Job {
	
	private DynamicObject execution;
	private long executionId;
	private DataCompRunner runner;
	/**
	 * Passed to the task-state transitions as this job's current state; setWaiting switches it to
	 * "W", so a rescheduled run of this same instance passes "W".
	 */
	private String state = "C";
	private String number = "";
	private String title;
	/**
	 * One factory instance shared by every job of this class and returned from getFactory.
	 */
	public static final DataCompFactory FACTORY = new DataCompFactory();
	private Callback callback;
	private String param;
	
	/**
	 * Loads the isc_data_comp_exe record at construction; init, getMutex and toString all work
	 * from this snapshot.
	 */
	public DataCompThread(long task_id, IProgressRefresher refresher) {
		executionId = task_id;
		param = String.valueOf(executionId);
		execution = BusinessDataServiceHelper.loadSingle(executionId, "isc_data_comp_exe");
	}
	public String getId() {
		return String.valueOf(executionId);
	}
	
	public long getExecutionId() {
		return executionId;
	}
	
	public DataCompThread(long execution_id, String title) {
		executionId = execution_id;
		param = String.valueOf(executionId);
		this.title = title;
		execution = BusinessDataServiceHelper.loadSingle(executionId, "isc_data_comp_exe");
	}
	
	public DataCompThread(long execution_id) {
		this(execution_id, ResManager.loadKDString("数据对比", "DataCompThread_0", "isc-iscb-platform-core"));
	}
	
	/**
	 * With auto-compensation on, the comparison count is halved and the compensation counts are
	 * added once comparison finishes. With total 100 and completed 60 it gives "30/100". Once
	 * completed reaches 100, total grows by a compensation total of, say, 20. Count becomes 100
	 * plus compensated successes and failures, for example 5, giving "105/120".
	 */
	public String refreshProgress() {
		Counter counter = getCounter();
		if(counter != null) {
			int success_count = counter.getSuccess_count();
			int failed_count = counter.getFailed_count();
			int not_exist_count = counter.getNot_exist_count();
			int completed_count = success_count+ failed_count+ not_exist_count;
			int total_count = counter.getTotal_count();
			int count = completed_count;
			if(runner.getParam().isFlag()) {
				count = (completed_count-0)/2;
				if(completed_count == total_count) {
					total_count = total_count +counter.getSyn_total_count();
					count = completed_count+counter.getSyn_err_count()+ counter.getSyn_suc_count();
				}
			}
			return count + "/" + total_count;
		}
		return "";
	}

	/**
	 * Null until init has built the runner, which every caller treats as no progress yet.
	 */
	protected Counter getCounter() {
		if(this.runner == null) {
			return null;
		}
		return this.runner.getParam().getCounter();
	}
	
	/**
	 * The compensation line is appended only when the comparison has auto-compensation turned on.
	 */
	public String getJobSummary() {
		Counter counter = getCounter();
		if(counter == null) {
			return "";
		}
		int src_total = counter.getTotal_count();
		int no_exist = counter.getNot_exist_count();
		int no_update = counter.getNot_update_count();
		int failed = counter.getFailed_count();
		StringBuilder str = new StringBuilder();
		str.append(String.format(ResManager.loadKDString("源单行数：%1$s; 目标单缺失行数：%2$s; 目标单未更新行数：%3$s；失败行数：%4$s\r\n", "DataCompThread_1", "isc-iscb-platform-core"), src_total,no_exist,no_update,failed));
		if(runner.getParam().isFlag()) {
			int syn_total = counter.getSyn_total_count();
			int syn_suc_count = counter.getSyn_suc_count();
			int syn_err_count = counter.getSyn_err_count();
			str.append(String.format(ResManager.loadKDString("补偿行数：%1$s; 补偿成功行数：%2$s; 补偿失败行数：%3$s", "DataCompThread_6", "isc-iscb-platform-core"), syn_total,syn_suc_count,syn_err_count));
		}
		return str.toString();
	}	
	
	/**
	 * Uses the same arithmetic as refreshProgress and switches the description to the compensation
	 * text once comparison counts are complete. A zero total is reported as 10000, and before the
	 * runner exists it reports 0 of 10000.
	 */
	@Override
	public Progress getRealtimeProgress() {
		Counter counter = getCounter();
		if(counter == null) {
			return new Progress(10000, 0, ResManager.loadKDString("数据对比进行中...", "DataCompThread_10", "isc-iscb-platform-core"));
		}
		int success_count = counter.getSuccess_count();
		int failed_count = counter.getFailed_count();
		int not_exist_count = counter.getNot_exist_count();
		int completed_count = success_count + failed_count + not_exist_count;
		int total_count = counter.getTotal_count();
		String desc = ResManager.loadKDString("数据对比进行中...", "DataCompThread_10", "isc-iscb-platform-core");
		int count = completed_count;
		if(runner.getParam().isFlag()) {
			count = (completed_count-0)/2;
			if(completed_count == total_count) {
				desc = ResManager.loadKDString("数据补偿进行中...", "DataCompThread_11", "isc-iscb-platform-core");
				total_count = total_count +counter.getSyn_total_count();
				count = completed_count+counter.getSyn_err_count()+ counter.getSyn_suc_count();
			}
		}
		return new Progress((total_count == 0) ? 10000 : total_count, count, desc);
	}

	@Override
	public String getParam() {
		return this.param;
	}

	@Override
	public String getTitle() {
		// Formats the execution id held in param into the localized title.
		return String.format(ResManager.loadKDString("数据对比_%s", "DataCompThread_16", "isc-iscb-platform-core"), param);
	}

	@Override
	public JobFactory getFactory() {
		return FACTORY;
	}

	@Override
	public long getMutex() {
		// Read from the execution record loaded in the constructor, not reloaded.
		long mutex = this.execution.getLong("job_mutex_id");
		return mutex;
	}
	
	@Override
	public void run() {
		// The lock path is per execution id, so concurrent runs of the same execution do not both
		// compare; try-with-resources releases the lock on exit.
		try (DLock lock = DLock.create("/isc/iscb/data_comp/" + executionId).fastMode()) {
			if (lock.tryLock()) {
				doDataComp();
			} else {
				delay();
			}
		}
	}

	/**
	 * The job instance row is the one whose fid equals the execution id; the remark is trimmed to
	 * 255 characters and the connection is closed even if the update throws.
	 */
	private void setParsed(final long task_id, final String state, final String remark) {
		String sql = "UPDATE t_isc_job_inst SET fstate=?, fremark=? WHERE fid=?";
		Connection cn = TX.getConnection("ISCB", false);
		try {
			DbUtil.executeUpdate(cn, sql, Arrays.asList(state, StringUtil.trim(remark, 255), task_id),
					Arrays.asList(Types.VARCHAR, Types.VARCHAR, Types.BIGINT));
		} finally {
			DbUtil.close(cn, true);
		}
	}
	
	/**
	 * Both failure kinds are rethrown after recording the row state. Only non-cancel errors also
	 * go through handleUnexpectedError to mark the task failed.
	 */
	private void doDataComp() {
		try {
			init();
			doJob();
			this.setParsed(this.executionId, "COMPLETE", ResManager.loadKDString("对比完成。。。", "DataCompThread_13", "isc-iscb-platform-core"));
		} catch (Throwable e) {
			if (e instanceof TaskCancelException) {
				this.setParsed(this.executionId, "TERMINATED", ResManager.loadKDString("对比撤销。。。", "DataCompThread_14", "isc-iscb-platform-core"));
			} else {
				this.setParsed(this.executionId, "FAILED", ResManager.loadKDString("对比失败。。。", "DataCompThread_15", "isc-iscb-platform-core"));
				handleUnexpectedError(e);
			}
			throw e;
		}
	}
	
	/**
	 * When the transition to starting is refused, nothing runs, yet doDataComp still records
	 * COMPLETE afterwards.
	 */
	private void doJob() {
		if (DataCompTaskState.setStarting(this.executionId, this.state)) {
			execute();
		}
	}
	
	/**
	 * Errors are absorbed here because run does not wrap delay; they are logged and the task is
	 * marked failed instead.
	 */
	private void delay() {
		try {
			if (setWaiting()) {
				reschedule();
			}
		} catch (Throwable e) {
			handleUnexpectedError(e);
		}
	}
	
	private void handleUnexpectedError(Throwable e) { 
		logger.warn("data_comp_exection_unexpected_failure. id=" + executionId
				+ ", number=" + number, e);
		// If the direct state change reports false, a retry is queued asynchronously rather than
		// repeated inline.
		if (!DataCompTaskState.setFailed(executionId)) { 
			asyncTrySetFailed(executionId, execution, e);
		}
	}

	private void execute() {
		// A DataCompTaskState bound to this runner is scheduled before the run starts.
		ScheduleManager.submit(new DataCompTaskState(runner), 2);
		try {
			runner.run();
			DataCompTask.setSuccess(runner.getParam());
		} catch (Throwable error) {
			errorHandle(execution, runner, error);
			throw error;
		} finally {
			// Runs on success and failure alike, so the business callback is always notified with
			// the final counters.
			DataCompTask.notifyBiz(runner.getParam(), execution.getLong("id"), callback);
		}
	}

	private void init() {
		// The null check makes init build the runner, number and callback once per instance, even
		// when the same instance runs again.
		if (runner == null) {
			number = execution.getString("number");
			runner = new DataCompRunner(execution);
			DynamicObject comp = DataCompSchema.get(execution.getLong("data_comp_id"));
			callback = DataCompTask.getCallback(comp, runner.getParam());
		}
	}
	
	private void errorHandle(DynamicObject execution, DataCompRunner runner, Throwable error) {
		DataCompTask.saveErrorLog(runner.getParam(), error, null, null, null, null);
		DataCompTask.setFailed(runner.getParam(), error, true);
	}
	
	private static void asyncTrySetFailed( final long executionId, final DynamicObject execution,
			final Throwable error) { 
		// Each submission gets a fresh random id, so repeated failures queue distinct tasks.
		ScheduleManager.submit(new LightTask() { 
			@Override
			public void run() { 
				DataCompTaskState.setFailed(executionId);
			}
			@Override
			public String getId() {
				return id;
			}
			
			private String id = UUID.randomUUID().toString();
		}, 3);
	}
	
	private void reschedule() {
		// Resubmits this same instance, with its state and runner, to run 15000 ms from now.
		long scheduledTime = System.currentTimeMillis() + 15000L;
		JobEngine.submit(this, new Timestamp(scheduledTime));
	}

	private boolean setWaiting() {
		if (DataCompTaskState.setWaiting(executionId, this.state)) {
			this.state = "W";
			return true;
		}
		return false;
	}
	
	@Override
	public String toString() {
		// Falls back to the numeric id when no execution record was loaded.
		return D.s(execution == null ? executionId : execution.get("number"));
	}
	
	private static Log logger = LogFactory.getLog(DataCompThread.class);

}
