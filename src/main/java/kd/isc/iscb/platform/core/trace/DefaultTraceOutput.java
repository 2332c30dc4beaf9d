/*
 * Supplies trace ids from the host's ID service. getTraceId reuses a nonzero definition id instead
 * of taking a new one.
 */
package kd.isc.iscb.platform.core.trace;

import kd.bos.id.IDService;
import kd.isc.iscb.util.trace.TraceOutput;

/**
 * 平台的跟踪输出：跟踪号取自主机的ID服务。
 */
public class DefaultTraceOutput extends TraceOutput {

	@Override
	public long newId() {
		return IDService.get().genLongId();
	}

	/**
	 * 有定义号（如作业号）时以它作为跟踪号，这样按定义号即可找到它的跟踪；否则取新号。
	 */
	static long getTraceId(long defId) {
		// Zero means there is no definition id. For example, getTraceId(0) takes a new id, while
		// getTraceId(42) returns 42.
		return defId != 0 ? defId : INSTANCE.get().newId();
	}
}
