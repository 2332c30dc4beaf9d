/*
 * Captures requests per thread in a one-slot array held in a ThreadLocal. openRecording must come
 * first. record overwrites the slot, so only the last request survives, and getHttpItem reads it.
 * closeRecording removes the slot; without that call the item stays attached to the thread.
 */
package kd.isc.iscb.platform.core.api.quick;

/**
 * 按线程录制 HTTP 请求：openRecording 后，替身函数把请求记到当前线程而不发送；closeRecording 结束录制。
 */
public class HttpRecorder {

	private static final ThreadLocal<HttpItem[]> RECORDING = new ThreadLocal<HttpItem[]>();

	public static void openRecording() {
		// Reopening replaces the slot and discards any earlier item.
		RECORDING.set(new HttpItem[1]);
	}

	/**
	 * Records the last request of the script; outside a recording the request is dropped.
	 */
	public static void record(HttpItem item) {
		HttpItem[] slot = RECORDING.get();
		if (slot != null) {
			slot[0] = item;
		}
	}

	public static HttpItem getHttpItem() {
		HttpItem[] slot = RECORDING.get();
		// Returns null both outside a recording and when nothing has been recorded yet.
		return slot == null ? null : slot[0];
	}

	public static void closeRecording() {
		RECORDING.remove();
	}
}
