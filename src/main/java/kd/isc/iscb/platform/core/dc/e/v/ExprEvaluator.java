/*
 * Compiles the expression once at construction, as a Script for text between <% and %> or as a
 * Format template otherwise, and runs it per row against a context built from the row. The
 * onTarget flag, set when the text contains "tar.", decides whether the row is bound as "tar" or
 * "src". Through runOnSource it also decides when the caller evaluates the expression. calc is a
 * one-off variant that compiles on each call and binds both rows plus the filter parameters.
 */
package kd.isc.iscb.platform.core.dc.e.v;

import java.util.HashMap;
import java.util.Map;

import kd.isc.iscb.platform.core.dc.e.DataCopyParam;
import kd.isc.iscb.platform.core.dc.meta.DataCopyTransformer;
import kd.isc.iscb.util.format.Format;
import kd.isc.iscb.util.script.Script;

/**
 * A template (#{name}) or script (&lt;%...%&gt;) value. It sees the row's fields by name, the row as
 * "src" (or "tar") and the run's parameters as "params". An expression that names "tar." is built
 * from the target row after the other mappings, so candidate keys may depend on it.
 */
public class ExprEvaluator implements Evaluator {

	private final String expr;
	private final Object compiled;
	private final boolean onTarget;

	ExprEvaluator(String expr, PropertyAssembler a) {
		this.expr = expr;
		this.compiled = compile(expr);
		// A plain substring test: any occurrence of "tar.", even inside a string literal, marks
		// the expression as target-based.
		this.onTarget = expr.contains("tar.");
	}

	static boolean isExpr(String s) {
		// Both delimiters must be present: "#{a}" is an expression, but "#{a} x" is treated as a
		// path or literal.
		return s != null && ((s.startsWith("#{") && s.endsWith("}")) || (s.startsWith("<%") && s.endsWith("%>")));
	}

	private static Object compile(String expr) {
		if (expr.startsWith("<%")) {
			// Drops two characters at each end: "<%a+1%>" compiles "a+1".
			return Script.compile(expr.substring(2, expr.length() - 2));
		}
		return Format.parse(expr, null);
	}

	public boolean isSuperKey() {
		return onTarget;
	}

	@Override
	public boolean runOnSource() {
		return !onTarget;
	}

	@Override
	public Object eval(DataCopyTransformer param, Map<String, Object> row, PropertyAssembler a) {
		// Row fields are copied in so templates can name them directly; "src" or "tar" and
		// "params" are put afterwards and so hide row fields with those names.
		Map<String, Object> ctx = new HashMap<String, Object>(row);
		ctx.put(onTarget ? "tar" : "src", row);
		ctx.put("params", param == null ? null : param.getFilterParams());
		return run(compiled, ctx);
	}

	private static Object run(Object compiled, Map<String, Object> ctx) {
		if (compiled instanceof Script) {
			return ((Script) compiled).eval(ctx);
		}
		return ((Format) compiled).translate(ctx);
	}

	/**
	 * Evaluates a value that is an expression; any other value is returned as it is.
	 */
	public static Object calc(Object value, DataCopyParam param, Map<String, Object> src, Map<String, Object> tar) {
		if (!(value instanceof String) || !isExpr((String) value)) {
			return value;
		}
		Map<String, Object> ctx = new HashMap<String, Object>();
		if (src != null) {
			ctx.putAll(src);
		}
		ctx.put("src", src);
		ctx.put("tar", tar);
		ctx.put("params", param == null ? null : param.getFilterParams());
		if (param != null && param.getFilterParams() != null) {
			for (Map.Entry<String, Object> e : param.getFilterParams().entrySet()) {
				// Filter parameters are added only under names no source field already uses, so a
				// row field wins over a parameter of the same name.
				ctx.putIfAbsent(e.getKey(), e.getValue());
			}
		}
		// The value is compiled on each call rather than kept.
		return run(compile((String) value), ctx);
	}

	@Override
	public String toString() {
		return expr;
	}
}
