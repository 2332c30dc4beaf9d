/*
 * Immutable description of one flow variable, made by VariableBuilder.build. When a DataType is
 * declared, narrow and forJson pass their work to it; otherwise values go through unchanged.
 */
package kd.isc.iscb.util.flow.core;

import kd.isc.iscb.util.dt.DataType;

/**
 * A declared flow variable. A null type leaves values as they are set.
 */
public class Variable {
	private final String name;
	private final DataType type;
	private final boolean input;
	private final Object defaultValue;

	Variable(String name, DataType type, boolean input, Object defaultValue) {
		this.name = name;
		this.type = type;
		this.input = input;
		this.defaultValue = defaultValue;
	}

	public String getName() {
		return name;
	}

	public DataType getType() {
		return type;
	}

	boolean isInput() {
		return input;
	}

	Object getDefaultValue() {
		return defaultValue;
	}

	/**
	 * Converts a value to the declared type, for example before it is stored; with no type the
	 * same object is returned.
	 */
	Object narrow(Object value) {
		return type == null ? value : type.narrow(value);
	}

	Object forJson(Object value) {
		return type == null ? value : type.forJson(value);
	}
}
