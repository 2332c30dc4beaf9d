/*
 * Contract for a node's business logic: compile runs once against the flow's VariableScope, then
 * invoke runs for each Execution that reaches the node.
 */
package kd.isc.iscb.util.flow.core.plugin;

import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;

/**
 * Business logic of a flow node: compiled once when the flow is built, invoked for every
 * execution that reaches the node.
 */
public interface Application {
	void compile(VariableScope scope);

	void invoke(Execution e);
}
