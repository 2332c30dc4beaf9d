/*
 * Base for the scalar types. forSave applies narrow again and forJson returns the value unchanged.
 * The name given here is the toString that DataTypes registers as the lookup key.
 */
package kd.isc.iscb.util.dt.i;

import kd.isc.iscb.util.dt.DataType;

/**
 * 简单（标量）类型：按名称区分，存库值即内部值，写入JSON时原样。
 */
public abstract class AbstractSimpleDataType implements DataType {

	private final String name;

	protected AbstractSimpleDataType(String name) {
		this.name = name;
	}

	@Override
	public Object forSave(Object innerValue) {
		return narrow(innerValue);
	}

	@Override
	public Object forJson(Object innerValue) {
		return innerValue;
	}

	@Override
	public String toString() {
		return name;
	}
}
