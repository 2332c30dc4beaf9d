/*
 * Shared single instance of the type named simple; the private constructor keeps INS the only
 * instance.
 */
package kd.isc.iscb.platform.core.dc.e.d;

import kd.isc.iscb.util.dt.DataType;

/**
 * Property type of a simple value.
 */
public class SimpleValueType extends PlainValueType {

	public static final DataType INS = new SimpleValueType();

	private SimpleValueType() {
		super("simple");
	}
}
