/*
 * Checks a list of filter items against one row in memory using two stacks: one holds the
 * true/false result of each item, the other holds brackets and links. For each item, its left
 * brackets are pushed, then its test result. For each right bracket, pending links are applied
 * back to the matching left bracket. Then the item's link to the next item is pushed. test chooses
 * the comparison by name, and compare decides how two values order.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.isc.iscb.util.dt.D;

/**
 * Filter items (left bracket, column, compare, value, right bracket, link) checked against one row
 * in memory. AND binds closer than OR, as in SQL.
 */
public class Filter {

	private final List<Map<String, Object>> items;

	public Filter(List<Map<String, Object>> items) {
		this.items = items;
	}

	/**
	 * "*" means "no condition": such an item is left out of the query.
	 */
	public static boolean isIgnoredFilterItem(Object value) {
		return "*".equals(value);
	}

	public boolean matches(Map<String, Object> row) {
		Deque<Boolean> values = new ArrayDeque<Boolean>();
		Deque<Character> ops = new ArrayDeque<Character>();
		for (int i = 0; i < items.size(); i++) {
			Map<String, Object> item = items.get(i);
			for (int n = count(item.get("filter_left_bracket"), '('); n > 0; n--) {
				ops.push('(');
			}
			Object value = item.get("filter_value");
			// An ignored item ("*") counts as true, so it never narrows an AND chain.
			values.push(isIgnoredFilterItem(value) || test(row.get(D.s(item.get("filter_column"))),
					D.s(item.get("filter_compare")), value));
			for (int n = count(item.get("filter_right_bracket"), ')'); n > 0; n--) {
				// Applies links back to the nearest open bracket; a right bracket with no open
				// bracket left is dropped without error.
				while (!ops.isEmpty() && ops.peek() != '(') {
					apply(values, ops.pop());
				}
				if (!ops.isEmpty()) {
					ops.pop();
				}
			}
			// The last item's link is never read, since no item follows it.
			if (i < items.size() - 1) {
				char op = "OR".equalsIgnoreCase(D.s(item.get("filter_link"))) ? '|' : '&';
				// Before the new link is pushed, pending links that bind at least as tightly are
				// applied: a pending & always is, and a pending | only when the new link is also
				// |. Example: for "a OR b AND c", the | stays on the stack when & arrives, so b
				// AND c is worked out first.
				while (!ops.isEmpty() && ops.peek() != '(' && (ops.peek() == '&' || op == '|')) {
					apply(values, ops.pop());
				}
				ops.push(op);
			}
		}
		// Leftover links are applied, and unclosed left brackets are dropped.
		while (!ops.isEmpty()) {
			char op = ops.pop();
			if (op != '(') {
				apply(values, op);
			}
		}
		// With no items there is no result on the stack, so the row matches.
		return values.isEmpty() || values.pop();
	}

	private static void apply(Deque<Boolean> values, char op) {
		// b is popped first because it was pushed last, which keeps the left-to-right order.
		boolean b = values.pop();
		boolean a = values.pop();
		values.push(op == '&' ? a && b : a || b);
	}

	private static int count(Object text, char c) {
		String s = D.s(text);
		int n = 0;
		if (s != null) {
			for (int i = 0; i < s.length(); i++) {
				if (s.charAt(i) == c) {
					n++;
				}
			}
		}
		return n;
	}

	private static boolean test(Object actual, String compare, Object expected) {
		// A null compare means equality, and any name not listed below also falls to equality in
		// the default branch.
		String op = compare == null ? "=" : compare.trim();
		switch (op.toUpperCase()) {
		case "IS_NULL":
			return actual == null || "".equals(actual);
		case "IS_NOT_NULL":
			return actual != null && !"".equals(actual);
		case "STARTS_WITH":
			return actual != null && D.s(actual).startsWith(D.s(expected));
		case "NOT_STARTS_WITH":
			return actual == null || !D.s(actual).startsWith(D.s(expected));
		case "ENDS_WITH":
			return actual != null && D.s(actual).endsWith(D.s(expected));
		case "NOT_ENDS_WITH":
			return actual == null || !D.s(actual).endsWith(D.s(expected));
		case "CONTAINS":
		case "LIKE":
			// % signs are removed, so LIKE works as a plain substring test, whatever the position
			// of the wildcards.
			return actual != null && D.s(actual).contains(D.s(expected).replace("%", ""));
		case "NOT_CONTAINS":
		case "NOT LIKE":
			return actual == null || !D.s(actual).contains(D.s(expected).replace("%", ""));
		case "IN":
			return in(actual, expected);
		case "NOT IN":
			return !in(actual, expected);
		case "<>":
		case "!=":
			// Because compare puts null first, null is unequal to any non-null value here.
			return compare(actual, expected) != 0;
		case ">":
			return actual != null && compare(actual, expected) > 0;
		case ">=":
			return actual != null && compare(actual, expected) >= 0;
		case "<":
			return actual != null && compare(actual, expected) < 0;
		case "<=":
			return actual != null && compare(actual, expected) <= 0;
		default:
			return compare(actual, expected) == 0;
		}
	}

	private static boolean in(Object actual, Object expected) {
		Collection<?> list;
		if (expected instanceof Collection) {
			list = (Collection<?>) expected;
		} else if (expected instanceof String && ((String) expected).startsWith("[")) {
			// A string starting with "[" is parsed as a JSON array; any other single value is
			// compared directly.
			list = JSON.parseArray((String) expected);
		} else {
			return compare(actual, expected) == 0;
		}
		for (Object v : list) {
			if (compare(actual, v) == 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Numbers compare as numbers, dates as times, anything else as text; null sorts first.
	 */
	private static int compare(Object a, Object b) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		// Example: 5 and "5.0" compare as equal through BigDecimal; if either side is not numeric
		// text, the values are compared as text instead.
		if (a instanceof Number || b instanceof Number) {
			try {
				return new BigDecimal(D.s(a).trim()).compareTo(new BigDecimal(D.s(b).trim()));
			} catch (NumberFormatException e) {
				return D.s(a).compareTo(D.s(b));
			}
		}
		if (a instanceof Date || b instanceof Date) {
			return D.t(a).compareTo(D.t(b));
		}
		if (a instanceof Boolean || b instanceof Boolean) {
			return Boolean.compare(D.x(a), D.x(b));
		}
		return D.s(a).compareTo(D.s(b));
	}

	@Override
	public String toString() {
		return String.valueOf(items);
	}
}
