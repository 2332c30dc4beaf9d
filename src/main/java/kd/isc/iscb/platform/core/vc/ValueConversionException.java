/*
 * Raised by ValueConversionRuleFactory.run when a non-null source value has no target; it carries
 * only a message.
 */
package kd.isc.iscb.platform.core.vc;

import kd.isc.iscb.util.except.IscBizException;

/**
 * A source value that the value conversion rule cannot convert.
 */
public class ValueConversionException extends IscBizException {

	private static final long serialVersionUID = 1L;

	public ValueConversionException(String message) {
		super(message);
	}
}
