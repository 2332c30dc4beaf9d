/*
 * FlowRuntime.step rethrows this without suspending, so the execution stays ready.
 */
package kd.isc.iscb.util.except;

/**
 * 任务被撤消时抛出。
 */
public class TaskCancelException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public TaskCancelException(String message) {
		super(message);
	}
}
