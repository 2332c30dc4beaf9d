/*
 * Unchecked wrapper whose only content is the cause it is given.
 */
package kd.isc.iscb.util.except;

/**
 * 不得被吞掉的异常：捕获方必须原样再抛出。
 */
public class UneatableException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public UneatableException(Throwable cause) {
		super(cause);
	}
}
