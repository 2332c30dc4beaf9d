/*
 * Accumulates the call count and total elapsed milliseconds of one resource's processing;
 * recordOnce is called once for each finished call with that call's start time.
 */
package kd.isc.iscb.platform.core.consume.res;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 一个资源（实体类型、编码）某项处理的耗时统计：调用次数和总耗时（毫秒）。
 */
public class ResConsumeItem {

	private final String entityType;
	private final String number;
	private final String remark;
	private final AtomicInteger invokeTimes = new AtomicInteger();
	private final AtomicLong totalTimeSpan = new AtomicLong();

	public ResConsumeItem(String entityType, String number, String remark) {
		this.entityType = entityType;
		this.number = number;
		this.remark = remark;
	}

	/**
	 * start is a currentTimeMillis value, so start 1000 read at 1120 adds 120 ms. The two counters
	 * are updated one after the other, not as one atomic step.
	 */
	public void recordOnce(long start) {
		totalTimeSpan.addAndGet(System.currentTimeMillis() - start);
		invokeTimes.incrementAndGet();
	}

	public int getInvokeTimes() {
		return invokeTimes.get();
	}

	public long getTotalTimeSpan() {
		return totalTimeSpan.get();
	}

	public String getEntityType() {
		return entityType;
	}

	public String getEntityNummber() {
		return number;
	}

	public String getResRemark() {
		return remark;
	}
}
