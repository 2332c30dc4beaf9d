/*
 * Reads the parameter entry of an integration object through the shared row-to-map conversion in
 * EntryInfoBuilder.
 */
package kd.isc.iscb.platform.core.connector.meta.doc.builder;

import kd.isc.iscb.platform.core.connector.meta.doc.Const;

/**
 * 集成对象的参数分录。
 */
public class ParamsBuilder extends EntryInfoBuilder {

	public ParamsBuilder() {
		super(Const.PARAMS_ENTRY);
	}
}
