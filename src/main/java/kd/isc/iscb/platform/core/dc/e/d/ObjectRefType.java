/*
 * Shared single instance of the type named REF; the private constructor keeps INS the only
 * instance.
 */
package kd.isc.iscb.platform.core.dc.e.d;

import kd.isc.iscb.util.dt.DataType;

/**
 * Property type of a reference to another object.
 */
public class ObjectRefType extends PlainValueType {

	public static final DataType INS = new ObjectRefType();

	private ObjectRefType() {
		super("REF");
	}
}
