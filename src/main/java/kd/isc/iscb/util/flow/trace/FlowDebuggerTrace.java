/*
 * Called as an execution enters a node. It does nothing until attachBreakpoint has set the
 * resource's runtime. After that, it finds the node's line, logs every flow variable's value while
 * the coordinator's logger is on, and hands control to the coordinator when debugging is on and
 * that line is in the breakpoint set.
 */
package kd.isc.iscb.util.flow.trace;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.isc.iscb.util.debugger.DebugCoordinator;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.Node;

/**
 * Reports each node a runtime enters to the debug coordinator: a log line with the variables,
 * and a stop at the node's breakpoint while debugging is on.
 */
public class FlowDebuggerTrace {
	private final FlowDebuggerResource res;

	public FlowDebuggerTrace(FlowDebuggerResource res) {
		this.res = res;
	}

	public void enter(Execution e) {
		if (res.runtime == null) {
			return;
		}
		Node node = e.getDefine();
		int line = res.getLine(node);
		DebugCoordinator coordinator = DebugCoordinator.REF.get();
		if (coordinator.isLoggerEnabled()) {
			// A LinkedHashMap keeps the variables in the order their names are read from the flow.
			Map<String, Object> vars = new LinkedHashMap<String, Object>();
			for (String name : e.getRuntime().getFlow().getVariables().keySet()) {
				vars.put(name, e.get(name));
			}
			coordinator.info(res.runtime, line, vars);
		}
		if (coordinator.isDebuggerEnabled() && res.breakpoints.contains(line)) {
			coordinator.handleBreakpoint(res.runtime, line, res.breakpoints);
		}
	}
}
