/*
 * Prepares an expression once and evaluates it against a flow execution on each get, so parsing
 * and compiling are not repeated per call.
 */
package kd.isc.iscb.platform.core.sf;

import kd.isc.iscb.platform.core.dc.e.DataCopyParam;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.format.Format;
import kd.isc.iscb.util.script.Script;

/**
 * 按流程执行求值的表达式：脚本、#{...} 模板、&lt;% ... %&gt; 脚本，或原样返回的固定文本。
 */
public class ExprGetter {
	private final Object expr;

	/**
	 * @param param 取值表达式所属的集成方案（或启动方案）；表达式按流程执行求值
	 */
	public ExprGetter(String expr, DataCopyParam param) {
		// Example: "#{name}" is parsed as a Format, while "a#{b}" does not start with "#{" and
		// stays fixed text.
		if (expr != null && expr.startsWith("#{") && expr.endsWith("}")) {
			this.expr = Format.parse(expr, null);
		} else if (expr != null && expr.startsWith("<%") && expr.endsWith("%>")) {
			// Strips the two-character markers, so "<% 1+2 %>" compiles " 1+2 ".
			this.expr = Script.compile(expr.substring(2, expr.length() - 2));
		} else {
			// A null expression is kept as null, and get then returns null.
			this.expr = expr;
		}
	}

	ExprGetter(Script script) {
		this.expr = script;
	}

	public Object get(Execution e) {
		// Script is tested before Format. The package-private constructor stores a Script
		// directly, skipping the text checks.
		if (expr instanceof Script) {
			return ((Script) expr).eval(e);
		}
		if (expr instanceof Format) {
			return ((Format) expr).translate(e);
		}
		return expr;
	}

	@Override
	public String toString() {
		return String.valueOf(expr);
	}
}
