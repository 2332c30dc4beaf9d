/*
 * Business exception thrown by the FTP script functions. Its constructors take a message, a
 * message with format arguments, or a cause.
 */
package kd.isc.iscb.platform.core.connector.ftp.util;

import kd.isc.iscb.util.except.IscBizException;

/**
 * FTP操作的异常。
 */
public class IscFtpException extends IscBizException {

	private static final long serialVersionUID = 1L;

	public IscFtpException(String message) {
		super(message);
	}

	/**
	 * 消息中的占位符用参数格式化。
	 */
	public IscFtpException(String message, Object... args) {
		// A call with only a message binds to the one-argument constructor, so its percent signs
		// are never formatted.
		super(String.format(message, args));
	}

	public IscFtpException(Throwable cause) {
		super(cause);
	}
}
