/*
 * Base for the property types in this package: narrow, forSave and forJson all return their
 * argument unchanged, and toString gives the name that each subclass fixes.
 */
package kd.isc.iscb.platform.core.dc.e.d;

import kd.isc.iscb.util.dt.DataType;

/**
 * A property type whose values pass as they are.
 */
abstract class PlainValueType implements DataType {

	private final String name;

	PlainValueType(String name) {
		this.name = name;
	}

	@Override
	public Object narrow(Object outerValue) {
		return outerValue;
	}

	@Override
	public Object forSave(Object innerValue) {
		return innerValue;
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
