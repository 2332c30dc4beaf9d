/*
 * Collects a flow definition in any order and resolves it in build(). Variables and nodes are
 * built first, then transitions are linked by node id, so a transition may name a node that was
 * added after it. Every node left without an incoming transition becomes a start node. Each node's
 * Application is then compiled against the finished Flow.
 */
package kd.isc.iscb.util.flow.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.core.Reference;

/**
 * Collects the attributes, variables, nodes, transitions and listeners of a flow; build() gives
 * the immutable Flow. Nodes without an incoming transition are where a runtime starts.
 */
public class FlowBuilder {
	private final Object id;
	private final Map<String, Object> attributes = new LinkedHashMap<String, Object>();
	private final Map<String, VariableBuilder> variables = new LinkedHashMap<String, VariableBuilder>();
	private final Map<String, Reference> references = new LinkedHashMap<String, Reference>();
	private final Map<String, NodeBuilder> nodes = new LinkedHashMap<String, NodeBuilder>();
	private final List<Object[]> transitions = new ArrayList<Object[]>();
	private final Map<Event, List<Event.Listener>> listeners = new EnumMap<Event, List<Event.Listener>>(Event.class);

	public FlowBuilder(Object id) {
		this.id = id;
	}

	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	public VariableBuilder addVariable(String name, DataType type) {
		VariableBuilder var = new VariableBuilder(name, type);
		// A repeated name replaces the earlier builder and its Reference, and the entry keeps its
		// first position in the map.
		variables.put(name, var);
		references.put(name, Reference.create(name));
		return var;
	}

	/**
	 * Returns null when no variable of that name is declared.
	 */
	public VariableBuilder getVariable(String name) {
		return variables.get(name);
	}

	/**
	 * One script Reference per declared variable, keyed by its name, for script compile contexts.
	 */
	public Map<String, Reference> getVariables() {
		return Collections.unmodifiableMap(references);
	}

	public NodeBuilder addNode(String id, String title) {
		NodeBuilder node = new NodeBuilder(this, id, title);
		nodes.put(id, node);
		return node;
	}

	/**
	 * @param condition null for a transition that is always taken
	 */
	public void addTransition(String fromNodeId, String toNodeId, Script condition) {
		// Node ids are only checked in build(), through getNode.
		transitions.add(new Object[] { fromNodeId, toNodeId, condition });
	}

	public void addListener(Event event, Event.Listener listener) {
		List<Event.Listener> list = listeners.get(event);
		if (list == null) {
			list = new ArrayList<Event.Listener>(2);
			listeners.put(event, list);
		}
		list.add(listener);
	}

	/**
	 * Builds the flow and compiles every node's application against its variables.
	 */
	public Flow build() {
		Map<String, Variable> vars = new LinkedHashMap<String, Variable>();
		for (Map.Entry<String, VariableBuilder> e : variables.entrySet()) {
			vars.put(e.getKey(), e.getValue().build());
		}
		Map<String, Node> built = new LinkedHashMap<String, Node>();
		for (NodeBuilder node : nodes.values()) {
			Node n = node.build();
			built.put(n.getId(), n);
		}
		// Starts begin as every node in insertion order, and each transition target is removed. If
		// a cycle runs through all nodes, no start remains, and a runtime of that flow completes
		// as soon as it is resumed.
		List<Node> starts = new ArrayList<Node>(built.values());
		for (Object[] t : transitions) {
			Node from = getNode(built, (String) t[0]);
			Node to = getNode(built, (String) t[1]);
			from.transitions.add(new Node.Transition(to, (Script) t[2]));
			starts.remove(to);
		}
		// Compilation waits until the Flow exists, because compile takes the finished Flow as its
		// argument.
		Flow flow = new Flow(id, attributes, vars, built, starts, listeners);
		for (Node n : built.values()) {
			Application app = n.getApplication();
			if (app != null) {
				app.compile(flow);
			}
		}
		return flow;
	}

	private static Node getNode(Map<String, Node> nodes, String id) {
		Node node = nodes.get(id);
		if (node == null) {
			// An unknown id fails the whole build with an IllegalArgumentException naming that id.
			throw new IllegalArgumentException(String.format(ResManager.loadKDString("连线引用的节点（%s）不存在。",
					"FlowBuilder_0", "isc-iscb-platform-core", new Object[0]), id));
		}
		return node;
	}
}
