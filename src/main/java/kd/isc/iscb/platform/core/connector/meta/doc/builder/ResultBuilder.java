/*
 * Reads the result entry of an integration object through the shared row-to-map conversion in
 * EntryInfoBuilder.
 */
package kd.isc.iscb.platform.core.connector.meta.doc.builder;

import kd.isc.iscb.platform.core.connector.meta.doc.Const;

/**
 * 集成对象的返回结果分录。
 */
public class ResultBuilder extends EntryInfoBuilder {

	public ResultBuilder() {
		super(Const.RESULTS_ENTRY);
	}
}
