/*
 * Maps each trace initiator, Timer or Event, to the TraceType fixed in its constant and returned
 * by getType.
 */
package kd.isc.iscb.platform.core.trace;

/**
 * 跟踪的发起者：它决定跟踪头节点的类型。
 */
public enum Caller {

	Timer(TraceType.TIMER), Event(TraceType.EVENT);

	private final TraceType type;

	private Caller(TraceType type) {
		this.type = type;
	}

	public TraceType getType() {
		return type;
	}
}
