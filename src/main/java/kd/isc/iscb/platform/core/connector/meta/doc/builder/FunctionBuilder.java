/*
 * Reads the function entry of an integration object through the shared row-to-map conversion in
 * EntryInfoBuilder.
 */
package kd.isc.iscb.platform.core.connector.meta.doc.builder;

import kd.isc.iscb.platform.core.connector.meta.doc.Const;

/**
 * 集成对象的函数分录。
 */
public class FunctionBuilder extends EntryInfoBuilder {

	public FunctionBuilder() {
		super(Const.FUNCTION_ENTRY);
	}
}
