/*
 * Decides which debugger line stands for a node; NODE, the only mode, uses the node's title.
 */
package kd.isc.iscb.util.flow.trace;

import kd.isc.iscb.util.flow.core.Node;

/**
 * How a flow is shown to the debugger as lines, chosen by the runtime's "#DEBUG" mode.
 */
public enum LineCollector {
	/** one line per node, its title */
	NODE;

	String toLine(Node node) {
		return node.getTitle();
	}
}
