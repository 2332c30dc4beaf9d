/*
 * Reads a resource's disable_trace flag and, when the flag is set, turns tracing off for the
 * current call through TraceManager.
 */
package kd.isc.iscb.platform.core.trace;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.trace.TraceManager;

/**
 * 资源上的“禁用跟踪”开关（字段disable_trace）。
 */
public class TraceUtil {

	public static boolean isDisableTrace(DynamicObject obj) {
		return D.x(obj.get("disable_trace"));
	}

	/**
	 * 资源禁用跟踪时，当前调用不再记录跟踪。
	 */
	public static void checkDisableTrace(DynamicObject obj) {
		// This only ever turns tracing off. A resource without the flag leaves the current trace
		// setting as it was.
		if (isDisableTrace(obj)) {
			TraceManager.disableTrace();
		}
	}
}
