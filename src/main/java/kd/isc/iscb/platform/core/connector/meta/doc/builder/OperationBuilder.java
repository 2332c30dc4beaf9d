/*
 * Reads the operation entry of an integration object through the shared row-to-map conversion in
 * EntryInfoBuilder.
 */
package kd.isc.iscb.platform.core.connector.meta.doc.builder;

import kd.isc.iscb.platform.core.connector.meta.doc.Const;

/**
 * 集成对象的操作分录。
 */
public class OperationBuilder extends EntryInfoBuilder {

	public OperationBuilder() {
		super(Const.OPERATION_ENTRY);
	}
}
