/*
 * The hook is reached through one shared AtomicReference, so all runtimes use whichever
 * implementation was set last and a replacement takes effect for every thread without locking.
 * Callers pass their DebuggableRuntime and the current line, from which the coordinator can read
 * the resource text and variables.
 */
package kd.isc.iscb.util.debugger;

import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 调试协调者：运行时每到一行报告日志（info），遇到断点时在 handleBreakpoint 中等待调试指令。
 * 平台启动时以 REF.set(...) 换上自己的实现；缺省实现不开启调试与日志。
 */
public interface DebugCoordinator {

	/**
	 * The default reports both switches off and returns from info and handleBreakpoint at once, so
	 * runtimes work when no coordinator has been set.
	 */
	AtomicReference<DebugCoordinator> REF = new AtomicReference<DebugCoordinator>(new DebugCoordinator() {

		@Override
		public boolean isDebuggerEnabled() {
			return false;
		}

		@Override
		public boolean isLoggerEnabled() {
			return false;
		}

		@Override
		public void info(DebuggableRuntime runtime, int line, Object value) {
			// logging is off: nothing is kept
		}

		@Override
		public void handleBreakpoint(DebuggableRuntime runtime, int line, Set<Integer> breakpoints) {
			// no debugger attached: execution continues at once
		}
	});

	boolean isDebuggerEnabled();

	boolean isLoggerEnabled();

	void info(DebuggableRuntime runtime, int line, Object value);

	void handleBreakpoint(DebuggableRuntime runtime, int line, Set<Integer> breakpoints);
}
