/*
 * One node in a trace chain. A node carries the trace id shared by its chain, a type, a name, an
 * optional definition id and its parent. It also has a disable flag that TraceManager checks
 * before opening child nodes.
 */
package kd.isc.iscb.util.trace;

/**
 * 一个跟踪节点：所属跟踪号、类型、名称、定义号及上级节点；可临时禁用本节点下的跟踪。
 */
public class TraceItem {

	private final long traceId;
	private final String type;
	private final String name;
	private final long defId;
	private final TraceItem parent;
	/**
	 * The flag is volatile, so a disable made on one thread is seen by any other thread running
	 * under the same item through trace(item, task).
	 */
	private volatile boolean disabled;

	TraceItem(long traceId, String type, String name, long defId, TraceItem parent) {
		this.traceId = traceId;
		this.type = type;
		this.name = name;
		this.defId = defId;
		this.parent = parent;
	}

	long getTraceId() {
		return traceId;
	}

	public void disableTrace() {
		disabled = true;
	}

	public void enableTrace() {
		disabled = false;
	}

	public boolean isDisableTrace() {
		return disabled;
	}

	@Override
	public String toString() {
		// Renders the chain from the root down. For example, a child B with defId 7 under flow A,
		// both with trace id 42, gives "flow:A#42 > node:B(7)#42"; a defId of 0 is left out.
		return (parent == null ? "" : parent + " > ") + type + ":" + name + (defId == 0 ? "" : "(" + defId + ")") + "#" + traceId;
	}
}
