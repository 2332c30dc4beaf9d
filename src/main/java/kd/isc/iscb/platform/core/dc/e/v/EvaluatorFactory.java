/*
 * Picks the evaluator for a mapping: an expression becomes an ExprEvaluator, a fixed literal a
 * FixedValue returning the same string for every row, and anything else a PathEvaluator.
 */
package kd.isc.iscb.platform.core.dc.e.v;

import java.util.Map;

import kd.isc.iscb.platform.core.dc.meta.DataCopyTransformer;

public class EvaluatorFactory {

	/**
	 * A fixed value wins over the source column. Either may be an expression (#{...} or
	 * &lt;%...%&gt;); a plain source column is a property path such as "a" or "entry.b".
	 */
	public static Evaluator get(String src, String fixedValue, PropertyAssembler a) {
		// A non-null fixed value makes src irrelevant, even when src is also set.
		if (fixedValue != null) {
			if (ExprEvaluator.isExpr(fixedValue)) {
				return new ExprEvaluator(fixedValue, a);
			}
			return new FixedValue(fixedValue);
		}
		if (ExprEvaluator.isExpr(src)) {
			return new ExprEvaluator(src, a);
		}
		return new PathEvaluator(src);
	}

	private static final class FixedValue implements Evaluator {

		private final String value;

		FixedValue(String value) {
			this.value = value;
		}

		@Override
		public Object eval(DataCopyTransformer param, Map<String, Object> src, PropertyAssembler a) {
			return value;
		}

		@Override
		public boolean runOnSource() {
			// A literal needs no target data, so it is always evaluated with the source mappings.
			return true;
		}

		@Override
		public String toString() {
			return '"' + value + '"';
		}
	}
}
