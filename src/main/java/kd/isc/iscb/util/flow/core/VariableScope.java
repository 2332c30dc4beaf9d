/*
 * Wraps the declared variables, keyed by name, so that an Application can look them up while it
 * compiles; getVariables returns the same map it was given.
 */
package kd.isc.iscb.util.flow.core;

import java.util.Map;

/**
 * The variables visible to the nodes of a flow, handed to Application.compile.
 */
public class VariableScope {
	private final Map<String, Variable> variables;

	VariableScope(Map<String, Variable> variables) {
		this.variables = variables;
	}

	public Map<String, Variable> getVariables() {
		return variables;
	}
}
