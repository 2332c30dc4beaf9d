/*
 * Collects the counts, byte totals and summed times of one copy run, so that several threads can
 * report into it at once. Counts and sums are atomics updated with addAndGet. The start time,
 * total count and batch size are volatile fields that are assigned whole, so the last writer wins.
 * Nothing here resets a value, so a new run needs a new Counter.
 */
package kd.isc.iscb.util.io;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Statistics of a data copy run, shared by its reading and writing threads.
 */
public class Counter {

	/**
	 * Milliseconds since the epoch, taken when the Counter is constructed; setStartTime can
	 * replace it.
	 */
	private volatile long startTime = System.currentTimeMillis();
	/**
	 * Only assigned through its setter and never incremented, so a volatile read shows the last
	 * value set.
	 */
	private volatile int totalCount;
	private volatile int batchSize;
	private final AtomicInteger successCount = new AtomicInteger();
	private final AtomicInteger failedCount = new AtomicInteger();
	private final AtomicInteger ignoredCount = new AtomicInteger();
	private final AtomicInteger threadCount = new AtomicInteger();
	private final AtomicLong readBytes = new AtomicLong();
	private final AtomicLong loadBytes = new AtomicLong();
	/**
	 * The four time sums are in whatever unit callers pass; the inc methods name it milliseconds.
	 */
	private final AtomicLong prepareTime = new AtomicLong();
	private final AtomicLong readTime = new AtomicLong();
	private final AtomicLong convertTime = new AtomicLong();
	private final AtomicLong loadTime = new AtomicLong();

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	public int getBatchSize() {
		return batchSize;
	}

	public void setBatchSize(int batchSize) {
		this.batchSize = batchSize;
	}

	public int getSuccessCount() {
		return successCount.get();
	}

	/**
	 * n may cover a whole batch. A negative n lowers the count, and a sum past Integer.MAX_VALUE
	 * wraps to a negative number.
	 */
	public void incSuccessCount(int n) {
		successCount.addAndGet(n);
	}

	public int getFailedCount() {
		return failedCount.get();
	}

	public void incFailedCount(int n) {
		failedCount.addAndGet(n);
	}

	public int getIgnoredCount() {
		return ignoredCount.get();
	}

	public void incIgnoredCount(int n) {
		ignoredCount.addAndGet(n);
	}

	public int getThreadCount() {
		return threadCount.get();
	}

	/**
	 * Only ever incremented, so the value is the number of threads that reported, not the number
	 * still running.
	 */
	public void incThreadCount() {
		threadCount.incrementAndGet();
	}

	public long getReadBytes() {
		return readBytes.get();
	}

	public void incReadBytes(long n) {
		// A long sum, so it does not wrap at about 2.1 billion as the int counts do.
		readBytes.addAndGet(n);
	}

	public long getLoadBytes() {
		return loadBytes.get();
	}

	public void incLoadBytes(long n) {
		loadBytes.addAndGet(n);
	}

	public long getPrepareTime() {
		return prepareTime.get();
	}

	public void incPrepareTime(long ms) {
		prepareTime.addAndGet(ms);
	}

	public long getReadTime() {
		return readTime.get();
	}

	public void incReadTime(long ms) {
		readTime.addAndGet(ms);
	}

	public long getConvertTime() {
		return convertTime.get();
	}

	public void incConvertTime(long ms) {
		convertTime.addAndGet(ms);
	}

	public long getLoadTime() {
		return loadTime.get();
	}

	public void incLoadTime(long ms) {
		loadTime.addAndGet(ms);
	}
}
