/*
 * Reads the property entry of an integration object through the shared row-to-map conversion in
 * EntryInfoBuilder.
 */
package kd.isc.iscb.platform.core.connector.meta.doc.builder;

import kd.isc.iscb.platform.core.connector.meta.doc.Const;

/**
 * 集成对象的字段分录。
 */
public class PropertyBuilder extends EntryInfoBuilder {

	public PropertyBuilder() {
		super(Const.PROPERTY_ENTRY);
	}
}
