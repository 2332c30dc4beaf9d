/*
 * Gathers a variable's type, input flag and default value while a flow is being declared, and
 * build copies these into a Variable. The attribute map stays behind on the builder. Parsers use
 * it to pass their own data between steps, and isArray tells them whether the declared type is a
 * collection type.
 */
package kd.isc.iscb.util.flow.core;

import java.util.HashMap;
import java.util.Map;

import kd.isc.iscb.util.dt.CollectionDataType;
import kd.isc.iscb.util.dt.DataType;

/**
 * A variable being declared on a FlowBuilder. Attributes carry parser data (e.g. "define", the
 * variable's map in the flow define) and are not part of the built flow.
 */
public class VariableBuilder {
	private final String name;
	private final DataType type;
	/**
	 * Never copied into the built Variable, so attributes exist only while the flow is being
	 * built.
	 */
	private final Map<String, Object> attributes = new HashMap<String, Object>(4);
	private boolean input;
	private Object defaultValue;

	VariableBuilder(String name, DataType type) {
		this.name = name;
		this.type = type;
	}

	public DataType getDataType() {
		return type;
	}

	public boolean isArray() {
		// True only for a CollectionDataType; a null type gives false.
		return type instanceof CollectionDataType;
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	/**
	 * Input variables take the values passed to FlowRuntime.prepare(Object[]), in declaration
	 * order.
	 */
	public void setInput(boolean input) {
		this.input = input;
	}

	/**
	 * Set (through the variable's type) on every new runtime.
	 */
	public void setDefaultValue(Object defaultValue) {
		this.defaultValue = defaultValue;
	}

	Variable build() {
		return new Variable(name, type, input, defaultValue);
	}
}
