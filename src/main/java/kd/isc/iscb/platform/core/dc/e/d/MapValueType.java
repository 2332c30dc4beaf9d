/*
 * Shared single instance of the type named map; like every PlainValueType, its values pass through
 * unchanged.
 */
package kd.isc.iscb.platform.core.dc.e.d;

import kd.isc.iscb.util.dt.DataType;

/**
 * Property type of a structure (map).
 */
public class MapValueType extends PlainValueType {

	public static final DataType INS = new MapValueType();

	private MapValueType() {
		super("map");
	}
}
