/*
 * Counting job for log cleanup. run parses the JSON parameter into a map of LogEnum constants and
 * a time range, and ClearLogUtil.handleQuery writes each count into the page cache under the
 * master table name. getJobSummary reads those counts back, so it has something to report only
 * after run has filled logs.
 */
package kd.isc.iscb.platform.core.log.job;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.form.IPageCache;
import kd.bos.mvc.cache.PageCache;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.log.ClearLogUtil;
import kd.isc.iscb.platform.core.log.LogEnum;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

/**
 * 统计待清理的日志数量：参数与DeleteLogJob相同（range、params、isAllState），各类日志的数量按主表名写入页面缓存。
 */
public class QueryLogJob implements Job {

	public static final JobFactory FACTORY = new JobFactory() {

		@Override
		public String getType() {
			return "QueryLogJob";
		}

		@Override
		public Job restore(String title, String param) {
			return new QueryLogJob(param, title, new PageCache(UUID.randomUUID().toString()));
		}
	};

	private final AtomicInteger index = new AtomicInteger(0);
	private final String params;
	private final String title;
	private final IPageCache pageCache;
	private final Map<String, LogEnum> logs = new HashMap<>();

	public QueryLogJob(String params, String title, IPageCache pageCache) {
		this.params = params;
		this.title = title;
		this.pageCache = pageCache;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void run() {
		Map<String, Object> map = (Map<String, Object>) Json.toObject(params);
		for (Map.Entry<String, String> e : ((Map<String, String>) map.get("params")).entrySet()) {
			// valueOf throws IllegalArgumentException for a value that is not a LogEnum constant
			// name.
			logs.put(e.getKey(), LogEnum.valueOf(e.getValue()));
		}
		List<Object> range = new ArrayList<>();
		for (String s : (List<String>) map.get("range")) {
			// Each range string is parsed to a time by D.t.
			range.add(D.t(s));
		}
		ClearLogUtil.handleQuery(logs, range, D.x(map.get("isAllState")), pageCache, index);
	}

	/**
	 * 各类日志的待清理数量，如“操作日志:2；”。
	 */
	@Override
	public String getJobSummary() {
		StringBuilder sb = new StringBuilder();
		// logs is a HashMap, so the order of entries in the summary is not fixed; before run it is
		// empty and the summary is an empty string.
		for (LogEnum log : logs.values()) {
			sb.append(log.getLogType()).append(':').append(D.l(pageCache.get(log.getMasterTable()))).append('；');
		}
		return sb.toString();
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
