/*
 * Presents a flow to the debugger as text lines, one per node, and maps each node id to its
 * 1-based line number. attachBreakpoint has to run before tracing. It creates the
 * DebuggableRuntime that FlowDebuggerTrace checks for and fills the breakpoint set that the trace
 * stops on. Both of these fields are package-visible state shared with FlowDebuggerTrace.
 */
package kd.isc.iscb.util.flow.trace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.isc.iscb.util.debugger.DebuggableResource;
import kd.isc.iscb.util.debugger.DebuggableRuntime;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.core.Node;
import kd.isc.iscb.util.script.context.Context;
import kd.isc.iscb.util.script.core.Evaluator;

/**
 * A flow seen by the debugger: one line per node, in definition order.
 */
public class FlowDebuggerResource extends DebuggableResource {
	private final List<String> lines = new ArrayList<String>();
	private final Map<String, Integer> nodeLines = new HashMap<String, Integer>();
	/**
	 * A TreeSet, so the breakpoint lines handed to the coordinator are kept in ascending order.
	 */
	final Set<Integer> breakpoints = new TreeSet<Integer>();
	/**
	 * Null until attachBreakpoint runs; while it is null, FlowDebuggerTrace.enter returns at once.
	 */
	DebuggableRuntime runtime;

	public FlowDebuggerResource(Flow flow, LineCollector collector) {
		for (Node node : flow.getNodes()) {
			lines.add(collector.toLine(node));
			nodeLines.put(node.getId(), lines.size());
		}
	}

	@Override
	public String getLine(int line) {
		// Converts the debugger's 1-based line number into the list's 0-based index.
		return lines.get(line - 1);
	}

	@Override
	public int getLineCount() {
		return lines.size();
	}

	int getLine(Node node) {
		// Unboxes the stored line number; a node whose id was never added gives null here and so a
		// NullPointerException.
		return nodeLines.get(node.getId());
	}

	/**
	 * Binds the runtime to this resource and puts a breakpoint before each of its nodes.
	 */
	public void attachBreakpoint(final FlowRuntime flowRuntime) {
		// Every node line starts out as a breakpoint, so with debugging on the runtime stops
		// before each node. The same set is passed to the coordinator at each stop.
		breakpoints.addAll(nodeLines.values());
		runtime = new DebuggableRuntime() {
			public String getId() {
				return flowRuntime.getId();
			}

			@Override
			public DebuggableResource getResource() {
				return FlowDebuggerResource.this;
			}

			@Override
			public Context getContext() {
				return flowRuntime;
			}

			@SuppressWarnings("unchecked")
			@Override
			public Map<String, Object> getMeta() {
				// The owner may describe the runtime through a "#meta" evaluator.
				Object meta = flowRuntime.getTransientProperty("#meta");
				if (meta instanceof Evaluator) {
					// The evaluator is called with a null context, and its result is cast to a
					// map.
					return (Map<String, Object>) ((Evaluator) meta).eval(null);
				}
				// With no "#meta" property, or a value that is not an Evaluator, an empty map is
				// returned.
				return new HashMap<String, Object>(0);
			}
		};
	}
}
