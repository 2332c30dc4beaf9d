/*
 * Holds one node of a built flow: id, title, application and waiting flag are fixed at
 * construction, while the list of outgoing transitions stays open for the package to fill.
 * NodeBuilder.build creates the node, and each Transition points to a target node with an optional
 * condition script.
 */
package kd.isc.iscb.util.flow.core;

import java.util.ArrayList;
import java.util.List;

import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.script.Script;

/**
 * A node of a built flow: its application, whether it waits for a signal after running, and the
 * transitions leaving it.
 */
public class Node {
	private final String id;
	private final String title;
	private final Application application;
	private final boolean waiting;
	/**
	 * Package-visible and mutable, unlike the other fields, so transitions can be added after the
	 * node itself has been built.
	 */
	final List<Transition> transitions = new ArrayList<Transition>(2);

	Node(String id, String title, Application application, boolean waiting) {
		this.id = id;
		this.title = title;
		this.application = application;
		this.waiting = waiting;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public Application getApplication() {
		return application;
	}

	boolean isWaiting() {
		return waiting;
	}

	/**
	 * A transition is taken when it has no condition or its condition yields true.
	 */
	static class Transition {
		final Node target;
		final Script condition;

		Transition(Node target, Script condition) {
			this.target = target;
			this.condition = condition;
		}
	}
}
