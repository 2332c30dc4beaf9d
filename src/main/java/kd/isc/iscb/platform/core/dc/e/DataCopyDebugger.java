/*
 * Keeps one DataCopyDebuggableResource per scheme, so the steps of the scheme become debugger
 * lines. registerLine adds or renames steps. trap is called as a row passes a step: when logging
 * is on, it logs the row, and when debugging is on, it stops at a breakpoint. Rows pass freely
 * when both are off, when the parameter is not a DataCopyParam, or when the step was never
 * registered.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.isc.iscb.util.debugger.DebugCoordinator;
import kd.isc.iscb.util.debugger.InlineScriptDebuggerAction;

/**
 * Step debugger of data copy: each stage of a scheme is a line; when debugging or logging is on,
 * every row stops (or is logged) at each stage it passes.
 */
public class DataCopyDebugger {

	/**
	 * Shared by every run and thread; nothing shown removes an entry.
	 */
	private static final Map<String, DataCopyDebuggableResource> RESOURCES = new ConcurrentHashMap<String, DataCopyDebuggableResource>();

	public static void registerLine(DataCopyParam param, String lineId, String text) {
		registerLine(param, lineId, text, null);
	}

	public static void registerLine(DataCopyParam param, String lineId, String text, InlineScriptDebuggerAction action) {
		getResource(param).register(lineId, text);
	}

	private static DataCopyDebuggableResource getResource(DataCopyParam param) {
		// Keyed by the scheme's primary key, so all runs of one scheme share their lines.
		String id = "DataCopy:" + param.getSchema().getPkValue();
		return RESOURCES.computeIfAbsent(id, DataCopyDebuggableResource::new);
	}

	public static void trap(Object param, String lineId, Map<String, Object> src, Map<String, Object> tar) {
		DebugCoordinator coordinator = DebugCoordinator.REF.get();
		// Any other parameter, or both the debugger and the logger off, ends the trap at once.
		if (!(param instanceof DataCopyParam) || !(coordinator.isDebuggerEnabled() || coordinator.isLoggerEnabled())) {
			return;
		}
		DataCopyParam p = (DataCopyParam) param;
		DataCopyDebuggableResource res = getResource(p);
		int line = res.getLineNumber(lineId);
		if (line == 0) {
			return;
		}
		DataCopyDebuggableRuntime runtime = new DataCopyDebuggableRuntime(res, p.getFilterParams(), src, tar);
		if (coordinator.isLoggerEnabled()) {
			// The target row is logged once there is one, else the source row.
			coordinator.info(runtime, line, tar != null ? tar : src);
		}
		if (coordinator.isDebuggerEnabled()) {
			// Every registered line is passed as a possible stopping place.
			coordinator.handleBreakpoint(runtime, line, res.getLines());
		}
	}
}
