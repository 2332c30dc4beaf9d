/*
 * Parks a script thread at a breakpoint. handle registers a one-shot latch under the breakpoint
 * id, and mqResume or resumeAll, called from other threads, release it.
 */
package kd.isc.iscb.platform.core.debug;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.isc.iscb.util.debugger.DebuggableRuntime;

/**
 * 断点处的暂停与继续：执行到断点的线程在handle中等待，直到该断点被继续（mqResume）、
 * 本账套的调试全部终止（resumeAll）或调试已关闭。
 */
public class ScriptDebugSignal {

	private static final Map<String, Signal> signals = new ConcurrentHashMap<>();

	/**
	 * Waits in one-second slices, so switching debugging off frees the thread within about a
	 * second. The finally block removes the id whatever ends the wait. If the wait is interrupted,
	 * the thread's interrupt flag is set again.
	 */
	public static void handle(DebuggableRuntime runtime, String id, int line) {
		Signal signal = new Signal(RequestContext.get().getAccountId());
		signals.put(id, signal);
		try {
			while (!signal.latch.await(1, TimeUnit.SECONDS)) {
				if (!ScriptDebugCache.isDebugEnabled()) {
					break;
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			signals.remove(id);
		}
	}

	/**
	 * Does nothing when no thread is waiting under this id.
	 */
	public static void mqResume(String id) {
		Signal signal = signals.get(id);
		if (signal != null) {
			signal.latch.countDown();
		}
	}

	public static void resumeAll(String accountId) {
		for (Signal signal : signals.values()) {
			if (signal.accountId.equals(accountId)) {
				signal.latch.countDown();
			}
		}
	}

	/**
	 * The account is recorded at pause time so resumeAll can pick out only that account's waiters.
	 * With a count of one, a single countDown releases the wait, and further countDowns have no
	 * effect.
	 */
	private static class Signal {
		private final String accountId;
		private final CountDownLatch latch = new CountDownLatch(1);

		private Signal(String accountId) {
			this.accountId = accountId;
		}
	}
}
