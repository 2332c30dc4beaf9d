/*
 * Shared tallies for a data comparison and its compensation. Totals are set through plain volatile
 * fields, while per-row outcomes are added through AtomicInteger, so concurrent increments from
 * the runner's threads are not lost. DataCompTaskState reads the total, not-exist, not-update and
 * failed counts for its heartbeat.
 */
package kd.isc.iscb.platform.core.datacomp.param;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts of one comparison run and of its compensation. Safe for the runner's threads.
 */
public class Counter {

	/**
	 * volatile lets readers on other threads see the latest value, but the setters overwrite the
	 * value rather than add to it.
	 */
	private volatile int total_count;
	private volatile int syn_total_count;
	/**
	 * Each inc method adds n, which may be more than one for a batch; e.g. incFailedCount(3)
	 * called twice leaves 6.
	 */
	private final AtomicInteger success_count = new AtomicInteger();
	private final AtomicInteger failed_count = new AtomicInteger();
	private final AtomicInteger not_exist_count = new AtomicInteger();
	private final AtomicInteger not_update_count = new AtomicInteger();
	private final AtomicInteger not_same_count = new AtomicInteger();
	private final AtomicInteger syn_suc_count = new AtomicInteger();
	private final AtomicInteger syn_err_count = new AtomicInteger();
	private final AtomicInteger src_duplicate_count = new AtomicInteger();

	public int getTotal_count() {
		return total_count;
	}

	public void setTotal_count(int total_count) {
		this.total_count = total_count;
	}

	public int getSyn_total_count() {
		return syn_total_count;
	}

	public void setSyn_total_count(int syn_total_count) {
		this.syn_total_count = syn_total_count;
	}

	public int getSuccess_count() {
		return success_count.get();
	}

	public void incSuccessCount(int n) {
		success_count.addAndGet(n);
	}

	public int getFailed_count() {
		return failed_count.get();
	}

	public void incFailedCount(int n) {
		failed_count.addAndGet(n);
	}

	public int getNot_exist_count() {
		return not_exist_count.get();
	}

	public void incNotExistCount(int n) {
		not_exist_count.addAndGet(n);
	}

	public int getNot_update_count() {
		return not_update_count.get();
	}

	public void incNotUpdateCount(int n) {
		not_update_count.addAndGet(n);
	}

	public int getNot_same_count() {
		return not_same_count.get();
	}

	public int getSyn_suc_count() {
		return syn_suc_count.get();
	}

	public void incSyn_suc_count(int n) {
		syn_suc_count.addAndGet(n);
	}

	public int getSyn_err_count() {
		return syn_err_count.get();
	}

	public void incSyn_err_count(int n) {
		syn_err_count.addAndGet(n);
	}

	public int getSrc_Duplicate_Count() {
		return src_duplicate_count.get();
	}

	public void incDuplicateCount(int n) {
		src_duplicate_count.addAndGet(n);
	}
}
