/*
 * Holds the cancellation check used while scripts run; REF starts empty, so it yields null until
 * an implementation is set.
 */
package kd.isc.iscb.util.script;

import java.util.concurrent.atomic.AtomicReference;

import kd.isc.iscb.util.except.TaskCancelException;

/**
 * 脚本运行中检查所在任务是否已被取消；由产品在启动时设置到 REF。
 */
public abstract class CancelSignal {

	public static final AtomicReference<CancelSignal> REF = new AtomicReference<CancelSignal>();

	/**
	 * 任务已取消时抛出异常
	 */
	public abstract void check() throws TaskCancelException;
}
