/*
 * The immutable outcome of one network check: the success flag, the message text, and the
 * milliseconds elapsed since the check began.
 */
package kd.isc.iscb.util.network;

/**
 * 网络检测结果：是否成功、说明文本、耗时毫秒数。
 */
public class CheckResult {

	private final boolean success;
	private final String msg;
	private final long timespan;

	public CheckResult(boolean success, String msg, long timespan) {
		this.success = success;
		this.msg = msg;
		this.timespan = timespan;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getMsg() {
		return msg;
	}

	public long getTimespan() {
		return timespan;
	}
}
