/*
 * Background job that clears logs according to a JSON parameter string. run parses the time range,
 * the log-type map and the all-state flag. It then computes the overall total with
 * ClearLogUtil.getAllCounts and hands shared atomic counters to ClearLogUtil.handleDelete, which
 * does the deletion. The progress methods read those counters together with the stored total.
 */
package kd.isc.iscb.platform.core.log.job;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.log.ClearLogUtil;
import kd.isc.iscb.platform.core.log.LogEnum;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;

public class DeleteLogJob implements Job {

	public static final JobFactory FACTORY = new DeleteLogJobFactory();
	/**
	 * These counters and logType are passed into handleDelete, which updates them. The progress
	 * methods only read them.
	 */
	private AtomicInteger index = new AtomicInteger(0);
	private AtomicInteger curCompleted = new AtomicInteger(0);
	private AtomicInteger curTotal = new AtomicInteger(0);
	private String params;
	private String title;
	/**
	 * Overall total, set in run before deletion starts; until then progress reports zero as the
	 * total.
	 */
	private long counts;
	private IPageCache pageCache;
	private AtomicReference<String> logType = new AtomicReference<>("");

	public DeleteLogJob(String params, String title) {
		this.params = params;
		this.title = title;
	}

	public DeleteLogJob(String params, String title, IPageCache pageCache) {
		this.params = params;
		this.title = title;
		this.pageCache = pageCache;
	}

	@Override
	public void run() {
		// params must be JSON holding "range" (strings), "params" (key to LogEnum name) and
		// "isAllState".
		Map<String, Object> map = (Map<String, Object>) Json.toObject(params);
		List<String> range = (List<String>) map.get("range");
		Map<String, String> logTypes = (Map<String, String>) map.get("params");
		boolean isAllState = D.x(map.get("isAllState"));
		// The total is counted before any deletion so the progress denominator stays fixed while
		// records are removed.
		counts = ClearLogUtil.getAllCounts(getLogEnumMap(logTypes), getRange(range), isAllState);
		Map<String, LogEnum> logEnumMap = getLogEnumMap(logTypes);
		ClearLogUtil.handleDelete(logEnumMap, getRange(range), isAllState, pageCache, index, curCompleted, curTotal, logType);
	}

	private Map<String, LogEnum> getLogEnumMap(Map<String, String> map) {
		Map<String, LogEnum> p = new HashMap<>(map.size());
		for (Map.Entry<String, String>  entry : map.entrySet()) {
			// LogEnum.valueOf throws IllegalArgumentException for a name that is not a constant,
			// which aborts run.
			p.put(entry.getKey(), LogEnum.valueOf(entry.getValue()));
		}
		return p;
	}

	private List<Object> getRange(List<String> list) {
		List<Object> range = new ArrayList<>(list.size());
		for (String s : list) {
			// Each range entry is converted with D.t before being passed to ClearLogUtil.
			range.add(D.t(s));
		}
		return range;
	}

	@Override
	public String getJobSummary() {
		return ResManager.loadKDString("清理日志已完成，请关闭页面查看结果", "DeleteLogJob_0", "isc-iscb-platform-core", new Object[0]);
	}

	@Override
	public String refreshProgress() {
		StringBuilder sb = new StringBuilder();
		sb.append(index.get()).append('/').append(counts);
		return sb.toString();
	}

	@Override
	public Job.Progress getRealtimeProgress() {
		int completed = index.get();
		// Combines overall progress (e.g. 3/10) with the log type currently being cleared and its
		// own completed/total counts.
		String desc = String.format(ResManager.loadKDString("清理日志正在进行：%1$s/%2$s\n当前正在清理%3$s：%4$s/%5$s", "DeleteLogJob_2", "isc-iscb-platform-core", new Object[0]), completed, counts, logType.get(), curCompleted, curTotal);
		return new Job.Progress(counts, completed, desc);
	}

	@Override
	public final long getOwnerId() {
		// Derived only from the factory type, so every DeleteLogJob shares one owner id.
		return Hash.mur64(FACTORY.getType().getBytes(D.UTF_8));
	}

	@Override
	public String getParam() {
		return params;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public JobFactory getFactory() {
		return FACTORY;
	}
}
