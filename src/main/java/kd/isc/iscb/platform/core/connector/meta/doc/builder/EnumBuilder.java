/*
 * Reads the enum item entry of an integration object through the shared row-to-map conversion in
 * EntryInfoBuilder.
 */
package kd.isc.iscb.platform.core.connector.meta.doc.builder;

import kd.isc.iscb.platform.core.connector.meta.doc.Const;

/**
 * 集成对象的枚举项分录。
 */
public class EnumBuilder extends EntryInfoBuilder {

	public EnumBuilder() {
		super(Const.ENUM_ENTRY);
	}
}
