/*
 * Declares how the values of an entry column fold into one result, and at which stage relative to
 * the value conversion that folding must run.
 */
package kd.isc.iscb.platform.core.dc.e.v;

import java.util.Map;

/**
 * Folds the values of an entry column (an array) into one value.
 */
public interface Aggregation {

	enum RunAt {
		/** on the raw values, before the value conversion */
		BEFORE_VALUE_CONVERT,
		/** on the converted values */
		AFTER_VALUE_CONVERT,
		/** cannot be combined with a value conversion */
		WITHOUT_VALUE_CONVER
	}

	Object calc(Object value, Map<String, Object> src);

	RunAt runAt();
}
