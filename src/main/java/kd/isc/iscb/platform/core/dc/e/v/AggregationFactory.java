/*
 * Maps an aggregation name, trimmed and lower-cased, to an Fn that carries that name and its
 * stage; calc then collects the non-null values and switches on the name. count, first, last and
 * concat work on the collected objects as they are. sum and avg go through BigDecimal arithmetic.
 * max and min also try BigDecimal first and fall back to plain comparison when a value is not
 * numeric. An unknown name raises IscBizException, while a null name gives null, meaning no
 * aggregation.
 */
package kd.isc.iscb.platform.core.dc.e.v;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * Aggregations by name: sum, count, max, min, avg, first, last, concat.
 */
public class AggregationFactory {

	public static Aggregation get(String src, String aggrFn) {
		if (aggrFn == null) {
			return null;
		}
		String fn = aggrFn.trim().toLowerCase();
		switch (fn) {
		case "sum":
		case "count":
		case "avg":
			return new Fn(fn, Aggregation.RunAt.WITHOUT_VALUE_CONVER);
		case "max":
		case "min":
		case "first":
		case "last":
			return new Fn(fn, Aggregation.RunAt.BEFORE_VALUE_CONVERT);
		case "concat":
			return new Fn(fn, Aggregation.RunAt.AFTER_VALUE_CONVERT);
		default:
			throw new IscBizException(String.format(ResManager.loadKDString("不支持的聚合运算：%s", "AggregationFactory_0",
					"isc-iscb-platform-core", new Object[0]), aggrFn));
		}
	}

	private static final class Fn implements Aggregation {

		private final String name;
		private final RunAt runAt;

		Fn(String name, RunAt runAt) {
			this.name = name;
			this.runAt = runAt;
		}

		@Override
		public RunAt runAt() {
			return runAt;
		}

		@Override
		public Object calc(Object value, Map<String, Object> src) {
			List<Object> values = new ArrayList<Object>();
			// A single value that is neither array nor collection becomes a one-element list, so
			// calc(5) counts 1; nulls are dropped before any function runs, so count of [1, null,
			// 2] is 2.
			Collection<?> c = value instanceof Object[] ? Arrays.asList((Object[]) value)
					: value instanceof Collection ? (Collection<?>) value : Arrays.asList(value);
			for (Object v : c) {
				if (v != null) {
					values.add(v);
				}
			}
			switch (name) {
			case "count":
				return values.size();
			case "first":
				return values.isEmpty() ? null : values.get(0);
			case "last":
				return values.isEmpty() ? null : values.get(values.size() - 1);
			case "concat":
				// Joins with commas and no spaces: [1, "a", 2] gives "1,a,2"; an all-null column
				// gives an empty builder's text.
				StringBuilder sb = new StringBuilder();
				for (Object v : values) {
					if (sb.length() > 0) {
						sb.append(',');
					}
					sb.append(v);
				}
				return sb.toString();
			case "max":
			case "min":
				return extreme(values);
			default:
				return numeric(values);
			}
		}

		private Object extreme(List<Object> values) {
			// Only values for which D.s gives non-null take part, and a numeric max or min is
			// tried on them first.
			List<Object> nonBlank = new ArrayList<Object>();
			for (Object v : values) {
				if (D.s(v) != null) {
					nonBlank.add(v);
				}
			}
			try {
				return numeric(nonBlank);
			} catch (NumberFormatException e) {
				Object result = null;
				for (Object v : nonBlank) {
					// The first value seeds the result; a later one replaces it only when it wins
					// strictly, so ties keep the earliest value.
					int cmp = result == null ? 0 : compare(v, result);
					if (result == null || ("max".equals(name) ? cmp > 0 : cmp < 0)) {
						result = v;
					}
				}
				return result;
			}
		}

		@SuppressWarnings({ "rawtypes", "unchecked" })
		private int compare(Object a, Object b) {
			// Same-class Comparables use their natural order; mixed classes fall back to comparing
			// the D.s forms of both.
			if (a instanceof Comparable && a.getClass() == b.getClass()) {
				return ((Comparable) a).compareTo(b);
			}
			return D.s(a).compareTo(D.s(b));
		}

		private Object numeric(List<Object> values) {
			BigDecimal result = null;
			for (Object v : values) {
				// Parsing throws NumberFormatException for non-numeric text; extreme catches it,
				// while for sum and avg it reaches the caller.
				BigDecimal d = new BigDecimal(D.s(v).trim());
				if (result == null) {
					result = d;
				} else if ("max".equals(name)) {
					result = result.max(d);
				} else if ("min".equals(name)) {
					result = result.min(d);
				} else {
					result = result.add(d);
				}
			}
			if ("avg".equals(name) && result != null) {
				// Divides by the count of non-null values, to 10 decimal places rounding half up:
				// [1, 2, 2] sums to 5 and gives 1.6666666667.
				return result.divide(BigDecimal.valueOf(values.size()), 10, BigDecimal.ROUND_HALF_UP);
			}
			// An empty column sums to zero, while avg, max and min give null.
			return result == null && "sum".equals(name) ? BigDecimal.ZERO : result;
		}

		@Override
		public String toString() {
			return name;
		}
	}
}
