/*
 * A token that FlowRuntime creates for one node. FlowRuntime reads and changes its package-private
 * state directly. get, set and contains only forward to the runtime, so every execution of a
 * runtime sees the same variables.
 */
package kd.isc.iscb.util.flow.core;

import kd.isc.iscb.util.script.context.Context;

/**
 * A token at one node of a runtime. Its names are those of the runtime (flow variables, then
 * transient properties), so it serves as the script context of the node.
 */
public class Execution implements Context {
	enum State {
		/** to be run */
		READY,
		/** ran a waiting node, open until signalled */
		WAITING,
		/** its node failed; resume runs it again */
		FAILED
	}

	private final FlowRuntime runtime;
	private final String id;
	private final Node node;
	/**
	 * Only FlowRuntime changes this; fromJson restores it by name.
	 */
	State state = State.READY;

	Execution(FlowRuntime runtime, String id, Node node) {
		this.runtime = runtime;
		this.id = id;
		this.node = node;
	}

	public String getId() {
		return id;
	}

	public Node getDefine() {
		return node;
	}

	public FlowRuntime getRuntime() {
		return runtime;
	}

	@Override
	public Object get(String name) {
		return runtime.get(name);
	}

	@Override
	public boolean set(String name, Object value) {
		return runtime.set(name, value);
	}

	@Override
	public boolean contains(String name) {
		return runtime.contains(name);
	}
}
