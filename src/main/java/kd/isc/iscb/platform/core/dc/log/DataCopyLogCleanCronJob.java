/*
 * Scheduled log cleanup job. At construction it builds the time-based CleanRequest and fixes the
 * table count. run then hands that request, a JSON map from table name to keep days, and three
 * atomic counters to LogCleanJobProcessor inside a Timer trace. The summary and progress methods
 * read the same counters, so they report live figures while the processor updates them. getParam
 * serializes the schedule so DataCopyLogCleanCronJobFactory can rebuild the job.
 */
package kd.isc.iscb.platform.core.dc.log;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.job.AbstractCronJob;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.startjob.Const;
import kd.isc.iscb.platform.core.trace.Caller;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.trace.TraceTask;

/**
 * @Description : 数据复制日志定时清理类
 */
public class DataCopyLogCleanCronJob extends AbstractCronJob implements Const {

	public static final JobFactory FACTORY = new DataCopyLogCleanCronJobFactory();
	private static final Log logger = LogFactory.getLog(DataCopyLogCleanCronJob.class);
	

	// 统计相关成员
	private final AtomicInteger successTableCount = new AtomicInteger(0);
	private final AtomicInteger failedTableCount = new AtomicInteger(0);
	private final AtomicInteger totalDeleteRowCount = new AtomicInteger(0);
	/**
	 * Built once per instance, so the keep days reflect the parameters at construction; parameter
	 * changes made afterwards are not seen by this instance.
	 */
	private final CleanRequest cleanRequest = CleanRequestManager.buildTimeJobCleanRequest();
	/**
	 * Must follow cleanRequest, because fields initialize in declaration order and moving this
	 * line above would dereference a null request.
	 */
	private final int totalTableCount = cleanRequest.getCleanConfig().size();

	public DataCopyLogCleanCronJob(String schedule, long count, long expireTime) {
		super(schedule, count, expireTime);
	}

	@Override
	public String getParam() {
		Map<String, Object> param = new HashMap<String, Object>(4);
		param.put("schedule", getSchedule());
		param.put("count", getCount());
		param.put("priority", getPriority());
		// priority is written here, but the factory reads back only schedule, count and
		// expireTime.
		param.put("expireTime", getExpireTime());
		return Json.toString(param);
	}

	@Override
	public void run() {
		// 记录任务开始日志
		logger.info(String.format("执行集成云3.0日志定时自动清理，当前时间：%s", LocalDateTime.now()));
		// This local must stay effectively final for the anonymous TraceTask to capture it.
		String tempParams = buildParams(cleanRequest);
		// 以定时器调用方身份跟踪执行清理
		TraceStack.trace(Caller.Timer, new TraceTask() {
			@Override
			public void run() {
				LogCleanJobProcessor.processCleanJob(cleanRequest, successTableCount, failedTableCount,
						totalDeleteRowCount, tempParams);
			}
		});
	}

	/**
	 * 构建参数字符串（JSON格式）
	 * 
	 * @param cleanRequest 清理请求
	 * @return 参数字符串
	 */
	private String buildParams(CleanRequest cleanRequest) {
		Map<String, Object> map = new HashMap<String, Object>(cleanRequest.getCleanConfig().size());
		for (Config config : cleanRequest.getCleanConfig()) {
			// Only keep days go into the string, not statuses, and duplicate table names would
			// keep only the last entry's days.
			map.put(config.getTableName(), config.getKeepDays());
		}
		return Json.toString(map);
	}

	@Override
	public String getJobSummary() {
	    // The AtomicInteger arguments format through toString, giving their current values.
	    return String.format(ResManager.loadKDString("已清理表个数：%1$s，已清理数据量：%2$s行，失败清理表个数：%3$s", "DataCopyLogCleanCronJob_1", "isc-iscx-platform-core", new Object[0]), this.successTableCount, this.totalDeleteRowCount, this.failedTableCount);
	}

	@Override
	public String refreshProgress() {
		// Tables finished either way count as done; for example, 5 succeeded and 1 failed out of
		// the 24 scheduled tables gives 6/24 followed by the label.
		int completed = this.successTableCount.get() + this.failedTableCount.get();
		StringBuilder sb = new StringBuilder();
		sb.append(completed).append('/').append(totalTableCount).append(ResManager.loadKDString("日志清理", "DataCopyLogCleanCronJob_0", "isc-iscb-platform-core", new Object[0]));
		return sb.toString();
	}

	@Override
	public Job.Progress getRealtimeProgress() {
		int completed = this.successTableCount.get() + this.failedTableCount.get();
		String description = String.format(ResManager.loadKDString("已清理表个数：%1$s，已清理数据量：%2$s行，失败清理表个数：%3$s", "DataStreamJob_3", "isc-iscx-platform-core", new Object[0]), this.successTableCount, totalDeleteRowCount, failedTableCount);
		return new Job.Progress(this.totalTableCount, completed, description);
	}

	@Override
	public JobFactory getFactory() {
		return FACTORY;
	}

	@Override
	public String getTitle() {
		return "ISC_DataCopyLogCleanCronJob";
	}

	@Override
	public long getOwnerId() {
		return CleanRequestManager.getOwnerId();
	}

}
