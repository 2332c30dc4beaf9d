/*
 * Result of FlowBuilder.build, shared by all of its runtimes. The variable map handed to
 * VariableScope is wrapped read-only and the attributes are copied, while nodes and starts are
 * kept as passed. newInstance and fromJson create runtimes, which then call getStarts, getNode and
 * fire back into this class.
 */
package kd.isc.iscb.util.flow.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A built flow definition: attributes, variables, nodes and listeners. Runtimes are made by
 * newInstance and restored by fromJson.
 */
public class Flow extends VariableScope {
	private final Object id;
	private final Map<String, Object> attributes;
	private final Map<String, Node> nodes;
	private final List<Node> starts;
	private final List<Variable> inputs = new ArrayList<Variable>();
	private final Map<Event, List<Event.Listener>> listeners;

	Flow(Object id, Map<String, Object> attributes, Map<String, Variable> variables, Map<String, Node> nodes,
			List<Node> starts, Map<Event, List<Event.Listener>> listeners) {
		super(Collections.unmodifiableMap(variables));
		this.id = id;
		// Because the attributes are copied, later FlowBuilder.setAttribute calls do not reach a
		// built flow.
		this.attributes = Collections.unmodifiableMap(new LinkedHashMap<String, Object>(attributes));
		this.nodes = nodes;
		this.starts = starts;
		this.listeners = new EnumMap<Event, List<Event.Listener>>(listeners);
		// Input order follows the iteration order of variables, which FlowBuilder fills in
		// declaration order.
		for (Variable v : variables.values()) {
			if (v.isInput()) {
				inputs.add(v);
			}
		}
	}

	public Object getId() {
		return id;
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public Map<String, Object> getAttributes() {
		return attributes;
	}

	/**
	 * Input variables in declaration order, the order of FlowRuntime.prepare(Object[]).
	 */
	public List<Variable> getInputVariables() {
		return Collections.unmodifiableList(inputs);
	}

	public Collection<Node> getNodes() {
		return Collections.unmodifiableCollection(nodes.values());
	}

	Node getNode(String id) {
		return nodes.get(id);
	}

	List<Node> getStarts() {
		return starts;
	}

	/**
	 * A new runtime holding the variables' default values, with nothing to run until
	 * prepare(Object[]).
	 */
	public FlowRuntime newInstance(String id) {
		FlowRuntime runtime = new FlowRuntime(this, id);
		for (Variable v : getVariables().values()) {
			// Defaults go through runtime.set, so the variable's type narrows them; a null default
			// leaves the variable unset.
			if (v.getDefaultValue() != null) {
				runtime.set(v.getName(), v.getDefaultValue());
			}
		}
		return runtime;
	}

	public FlowRuntime fromJson(Map<String, Object> json) {
		return FlowRuntime.fromJson(this, json);
	}

	void fire(Event event, Execution e, Throwable error) {
		// Listeners run in the order they were added; an exception from one skips the rest and
		// reaches the runtime's caller.
		List<Event.Listener> list = listeners.get(event);
		if (list != null) {
			for (Event.Listener l : list) {
				l.handle(event, e, error);
			}
		}
	}
}
