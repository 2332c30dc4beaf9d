/*
 * Thrown by BizBatchWriter.applyResponses; BatchBuffer.flush then leaves each row's own message
 * instead of writing one message over all rows.
 */
package kd.isc.iscb.platform.core.dc.e;

import kd.isc.iscb.util.except.IscBizException;

/**
 * A batch whose failed rows already carry their own "$error_message".
 */
public class BizBatchException extends IscBizException {

	private static final long serialVersionUID = 1L;

	public BizBatchException(String message) {
		super(message);
	}
}
