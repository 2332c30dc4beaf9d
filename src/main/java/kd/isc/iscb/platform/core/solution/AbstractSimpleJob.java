/*
 * Base for jobs built from a title and a string parameter, with counters that subclasses update
 * while running. Progress and summary are computed from these counters whenever they are asked
 * for.
 */
package kd.isc.iscb.platform.core.solution;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.util.misc.Json;

/**
 * 按（标题, 参数）构造的作业，进度为已处理数（成功加失败）占总数。
 */
public abstract class AbstractSimpleJob implements Job {

	private final String title;
	private final String param;
	/**
	 * Subclasses set this once the item count is known; it is volatile so progress readers on
	 * other threads see the value.
	 */
	protected volatile int total;
	/**
	 * The counters are atomic because progress can be read while the job thread increments them.
	 */
	protected final AtomicInteger success = new AtomicInteger();
	protected final AtomicInteger failed = new AtomicInteger();

	protected AbstractSimpleJob(String title, String param) {
		this.title = title;
		this.param = param;
	}

	@Override
	public String getParam() {
		return param;
	}

	@Override
	public String getTitle() {
		return title;
	}

	/**
	 * The param as a JSON object.
	 */
	@SuppressWarnings("unchecked")
	protected Map<String, Object> getParamMap() {
		return (Map<String, Object>) Json.toObject(param);
	}

	@Override
	public Progress getRealtimeProgress() {
		// Example: with total 10, 6 successes and 1 failure, the progress is 7 of 10.
		return new Progress(total, success.get() + failed.get(), getJobSummary());
	}

	@Override
	public String getJobSummary() {
		return String.format(ResManager.loadKDString("总数：%1$s；成功：%2$s；失败：%3$s", "AbstractSimpleJob_0", "isc-iscb-platform-core",
				new Object[0]), total, success.get(), failed.get());
	}
}
