/*
 * Connects a running script to DebugCoordinator through Rhino's Debugger hooks. getFrame gives
 * each non-top-level function a Frame. Frame remembers the function's activation object in
 * onEnter. On every line change it may log that object's variables, and when debugging it stops at
 * the line. Source lines are kept so the coordinator can show them by 1-based number.
 */
package kd.isc.iscb.util.script;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.debug.DebugFrame;
import org.mozilla.javascript.debug.DebuggableScript;
import org.mozilla.javascript.debug.Debugger;

import kd.isc.iscb.util.debugger.DebugCoordinator;
import kd.isc.iscb.util.debugger.DebuggableResource;
import kd.isc.iscb.util.debugger.DebuggableRuntime;
import kd.isc.iscb.util.script.context.Context;

/**
 * 调试或调试日志开启时，脚本每执行到一行向 DebugCoordinator 报告：日志为该行所在函数的变量，调试时每行都是断点（与流程、数据复制的调试相同）。
 */
class ScriptDebugger extends DebuggableResource implements Debugger, DebuggableRuntime {

	private final DebugCoordinator coordinator;
	private final String[] lines;
	private final Context ctx;
	private final Set<Integer> breakpoints = new TreeSet<Integer>();

	ScriptDebugger(DebugCoordinator coordinator, String source, Context ctx) {
		this.coordinator = coordinator;
		// The -1 limit keeps trailing empty lines, so "a\r\nb\n" gives 3 lines and the count
		// matches the editor.
		this.lines = source.split("\r?\n", -1);
		this.ctx = ctx;
		// Breakpoints use 1-based numbers covering every source line; the set is passed to the
		// coordinator on each stop.
		for (int i = 1; i <= lines.length; i++) {
			breakpoints.add(i);
		}
	}

	@Override
	public void handleCompilationDone(org.mozilla.javascript.Context cx, DebuggableScript fn, String source) {
		// 脚本在开启调试前已编译
	}

	@Override
	public DebugFrame getFrame(org.mozilla.javascript.Context cx, DebuggableScript fn) {
		// 顶层只是包裹脚本的函数表达式，不是脚本的行
		return fn.isTopLevel() ? null : new Frame();
	}

	@Override
	public String getLine(int line) {
		// Out-of-range numbers, including 0, give an empty string instead of throwing.
		return line >= 1 && line <= lines.length ? lines[line - 1] : "";
	}

	@Override
	public int getLineCount() {
		return lines.length;
	}

	@Override
	public DebuggableResource getResource() {
		return this;
	}

	@Override
	public Context getContext() {
		return ctx;
	}

	@Override
	public Map<String, Object> getMeta() {
		// A new empty map on each call; this resource has no metadata.
		return new LinkedHashMap<String, Object>(0);
	}

	private class Frame implements DebugFrame {

		/**
		 * Set by onEnter; variables() relies on it having been called before the first line
		 * change.
		 */
		private Scriptable activation;

		@Override
		public void onEnter(org.mozilla.javascript.Context cx, Scriptable activation, Scriptable thisObj, Object[] args) {
			this.activation = activation;
		}

		@Override
		public void onLineChange(org.mozilla.javascript.Context cx, int line) {
			// Logging and breakpoints are checked independently, so one line can be both logged
			// and stopped at.
			if (coordinator.isLoggerEnabled()) {
				coordinator.info(ScriptDebugger.this, line, variables());
			}
			if (coordinator.isDebuggerEnabled() && breakpoints.contains(line)) {
				coordinator.handleBreakpoint(ScriptDebugger.this, line, breakpoints);
			}
		}

		private Map<String, Object> variables() {
			Map<String, Object> vars = new LinkedHashMap<String, Object>();
			for (Object id : activation.getIds()) {
				Object v = activation.get(String.valueOf(id), activation);
				// Skips the implicit arguments object and function bindings, leaving only data
				// variables converted to Java values.
				if (!"arguments".equals(id) && !(v instanceof Function)) {
					vars.put(String.valueOf(id), LifeScriptEngine.toJava(v));
				}
			}
			return vars;
		}

		@Override
		public void onExceptionThrown(org.mozilla.javascript.Context cx, Throwable ex) {
			// 错误由执行结果报告
		}

		@Override
		public void onExit(org.mozilla.javascript.Context cx, boolean byThrow, Object resultOrException) {
			// 行已逐一报告
		}

		@Override
		public void onDebuggerStatement(org.mozilla.javascript.Context cx) {
			// 每行都是断点
		}
	}
}
