/*
 * Collects a node's title, application and waiting flag while a flow is being declared, and build
 * copies them into a Node. Node parsers reach the flow's variables through getVariable, which
 * passes the lookup to the owning FlowBuilder.
 */
package kd.isc.iscb.util.flow.core;

import kd.isc.iscb.util.flow.core.plugin.Application;

/**
 * A node being declared on a FlowBuilder; node parsers give it its application through biz.
 */
public class NodeBuilder {
	private final FlowBuilder flow;
	private final String id;
	private final String title;
	private Application application;
	private boolean waiting;

	NodeBuilder(FlowBuilder flow, String id, String title) {
		this.flow = flow;
		this.id = id;
		this.title = title;
	}

	public FlowBuilder getFlowBuilder() {
		return flow;
	}

	public String getTitle() {
		return title;
	}

	public VariableBuilder getVariable(String name) {
		return flow.getVariable(name);
	}

	public void biz(Application application) {
		this.application = application;
	}

	/**
	 * A waiting node leaves its execution open after the application ran; FlowRuntime.signal
	 * continues it.
	 */
	public void setWaiting(boolean waiting) {
		this.waiting = waiting;
	}

	/**
	 * The application stays null if biz was never called, and waiting is false unless setWaiting
	 * set it.
	 */
	Node build() {
		return new Node(id, title, application, waiting);
	}
}
