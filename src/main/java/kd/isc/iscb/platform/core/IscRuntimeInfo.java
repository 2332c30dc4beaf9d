/*
 * Holds process-wide call counters in one shared instance. Callers bump a total counter and, on
 * failure, a failed counter for service flows, scheme reads, writes and transfers, and APIs.
 * toString reports each kind as a total/failed pair. Every counter is an AtomicLong, so increments
 * from concurrent threads are not lost and need no lock. Nothing here resets a counter, so the
 * values only grow for the life of the process.
 */
package kd.isc.iscb.platform.core;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 本服务器运行以来的调用计数：服务流程、集成方案的读/写/转换、API。
 */
public final class IscRuntimeInfo {

	/**
	 * Built eagerly at class load, so get() always returns this one instance, and the private
	 * constructor keeps any other from being made.
	 */
	private static final IscRuntimeInfo INSTANCE = new IscRuntimeInfo();

	/**
	 * The total and failed counters of a pair are bumped independently, so nothing here forces
	 * failed to stay at or below total.
	 */
	private final AtomicLong serviceFlowTotal = new AtomicLong();
	private final AtomicLong serviceFlowFailed = new AtomicLong();
	private final AtomicLong dataCopyReadTotal = new AtomicLong();
	private final AtomicLong dataCopyReadFailed = new AtomicLong();
	private final AtomicLong dataCopyWriteTotal = new AtomicLong();
	private final AtomicLong dataCopyWriteFailed = new AtomicLong();
	private final AtomicLong dataCopyTransferTotal = new AtomicLong();
	private final AtomicLong dataCopyTransferFailed = new AtomicLong();
	private final AtomicLong apiTotal = new AtomicLong();
	private final AtomicLong apiFailed = new AtomicLong();

	private IscRuntimeInfo() {
	}

	public static IscRuntimeInfo get() {
		return INSTANCE;
	}

	public void incServiceFlowTotalCount() {
		serviceFlowTotal.incrementAndGet();
	}

	public void incServiceFlowFailedCount() {
		serviceFlowFailed.incrementAndGet();
	}

	public void incDataCopyReadTotalCount() {
		dataCopyReadTotal.incrementAndGet();
	}

	public void incDataCopyReadFailedCount() {
		dataCopyReadFailed.incrementAndGet();
	}

	public void incDataCopyWriteTotalCount() {
		dataCopyWriteTotal.incrementAndGet();
	}

	public void incDataCopyWriteFailedCount() {
		dataCopyWriteFailed.incrementAndGet();
	}

	public void incDataCopyTransferTotalCount() {
		dataCopyTransferTotal.incrementAndGet();
	}

	public void incDataCopyTransferFailedCount() {
		dataCopyTransferFailed.incrementAndGet();
	}

	public void incApiTotalCount() {
		apiTotal.incrementAndGet();
	}

	public void incApiFailedCount() {
		apiFailed.incrementAndGet();
	}

	@Override
	public String toString() {
		// Each AtomicLong is read separately, so under concurrent updates a pair is not one
		// snapshot. For example, 12 calls with 3 failures print serviceFlow=12/3.
		return "serviceFlow=" + serviceFlowTotal + "/" + serviceFlowFailed + ", dataCopyRead=" + dataCopyReadTotal + "/"
				+ dataCopyReadFailed + ", dataCopyWrite=" + dataCopyWriteTotal + "/" + dataCopyWriteFailed
				+ ", dataCopyTransfer=" + dataCopyTransferTotal + "/" + dataCopyTransferFailed + ", api=" + apiTotal + "/"
				+ apiFailed + " (total/failed)";
	}
}
