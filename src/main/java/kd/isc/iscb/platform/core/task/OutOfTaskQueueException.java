/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package kd.isc.iscb.platform.core.task;

/**
 * 任务队列长度超过上限时抛出。
 */
public class OutOfTaskQueueException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public OutOfTaskQueueException(String message) {
		super(message);
	}
}
