/*
 * Contract for computing one mapping's value from a row, with a flag telling the caller whether to
 * run it with the source row or later on the assembled target row.
 */
package kd.isc.iscb.platform.core.dc.e.v;

import java.util.Map;

import kd.isc.iscb.platform.core.dc.meta.DataCopyTransformer;

/**
 * Gives the value of one mapping from a row.
 */
public interface Evaluator {

	Object eval(DataCopyTransformer param, Map<String, Object> src, PropertyAssembler a);

	/**
	 * True when the value comes from the source row, false when it is built from the target row
	 * after the other mappings.
	 */
	boolean runOnSource();
}
