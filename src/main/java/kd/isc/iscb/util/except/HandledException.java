/*
 * Unchecked exception carrying a message and a cause, with no state of its own.
 */
package kd.isc.iscb.util.except;

/**
 * 已由系统记录过的异常：再往上抛时不必重复记录。
 */
public class HandledException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public HandledException(String message, Throwable cause) {
		super(message, cause);
	}
}
