/*
 * Subclass of IscBizException with only a message constructor, so handlers of IscBizException also
 * catch it.
 */
package kd.isc.iscb.platform.core.dc.f.err;

import kd.isc.iscb.util.except.IscBizException;

/**
 * A data file import or export that cannot go on.
 */
public class DataFileJobFailException extends IscBizException {

	private static final long serialVersionUID = 1L;

	public DataFileJobFailException(String message) {
		super(message);
	}
}
