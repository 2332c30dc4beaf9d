/*
 * A flow node that compiles its script text once, with the given context map, when compile is
 * called, then evaluates the compiled script against each execution.
 */
package kd.isc.iscb.platform.core.sf.runtime.n;

import java.util.Map;

import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.script.Script;

/**
 * 脚本节点：脚本以流程变量、资源和节点函数编译，按节点执行运行。
 */
public class ScriptProxyApplication implements Application {
	private final String script;
	private final Map<String, Object> ctx;
	/**
	 * This stays null until compile runs; calling invoke before compile throws
	 * NullPointerException.
	 */
	private Script compiled;

	public ScriptProxyApplication(String script, Map<String, Object> ctx) {
		this.script = script;
		this.ctx = ctx;
	}

	@Override
	public void compile(VariableScope scope) {
		compiled = Script.compile(script, ctx);
	}

	@Override
	public void invoke(Execution e) {
		compiled.eval(e);
	}
}
