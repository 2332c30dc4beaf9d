// Stand-in for the host's entity filter: property/operator/value nodes chained with and/or; translated to
// parameterised SQL on the entity tables by the stand-in entity store.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.orm.impl.EntityStore;

public class QFilter {

	private static final Pattern TOKEN = Pattern.compile("'(?:[^']|'')*'|[A-Za-z_][\\w.]*|\\?|\\s+|.");
	private static final List<String> WORDS = Arrays.asList("and", "or", "not", "in", "like", "is", "null", "between",
			"exists", "true", "false");

	private final String property;
	private final String cp;
	private final Object value;
	private Object[] params;
	private final List<Object[]> nests = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp.trim().toLowerCase(Locale.ROOT);
		this.value = value;
	}

	public static QFilter of(String expression, Object... params) {
		QFilter f = new QFilter(expression, "expr", null);
		f.params = params;
		return f;
	}

	public QFilter and(QFilter f) {
		nests.add(new Object[] { " AND ", f });
		return this;
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	public QFilter or(QFilter f) {
		nests.add(new Object[] { " OR ", f });
		return this;
	}

	public QFilter or(String property, String cp, Object value) {
		return or(new QFilter(property, cp, value));
	}

	public QFilter[] toArray() {
		return new QFilter[] { this };
	}

	/** The filter as SQL on the query's tables; values are appended to params. */
	public String toSql(EntityStore.Query q, List<Object> params) {
		String sql = "(" + nodeSql(q, params) + ")";
		for (Object[] n : nests) {
			sql = "(" + sql + n[0] + ((QFilter) n[1]).toSql(q, params) + ")";
		}
		return sql;
	}

	private String nodeSql(EntityStore.Query q, List<Object> out) {
		if ("expr".equals(cp)) {
			return expressionSql(q, out);
		}
		String col = q.col(property);
		switch (cp) {
		case "is null":
			return col + " IS NULL";
		case "is not null":
			return col + " IS NOT NULL";
		case "in":
		case "not in":
			List<Object> list = toList(value);
			if (list.isEmpty()) {
				return "in".equals(cp) ? "1=0" : "1=1";
			}
			StringBuilder sb = new StringBuilder(col).append("in".equals(cp) ? " IN (" : " NOT IN (");
			for (int i = 0; i < list.size(); i++) {
				sb.append(i == 0 ? "?" : ",?");
				out.add(q.value(property, list.get(i)));
			}
			return sb.append(')').toString();
		default:
			if (value == null && ("=".equals(cp) || "!=".equals(cp) || "<>".equals(cp))) {
				return col + ("=".equals(cp) ? " IS NULL" : " IS NOT NULL");
			}
			out.add(q.value(property, value));
			return col + " " + ("!=".equals(cp) ? "<>" : cp) + " ?";
		}
	}

	private String expressionSql(EntityStore.Query q, List<Object> out) {
		StringBuilder sb = new StringBuilder();
		Matcher m = TOKEN.matcher(property);
		int p = 0;
		while (m.find()) {
			String t = m.group();
			if ("?".equals(t)) {
				out.add(params[p++]);
			} else if (Character.isLetter(t.charAt(0)) || t.charAt(0) == '_') {
				boolean call = property.substring(m.end()).trim().startsWith("(");
				if (!call && !WORDS.contains(t.toLowerCase(Locale.ROOT))) {
					t = q.col(t);
				}
			}
			sb.append(t);
		}
		return sb.toString();
	}

	private static List<Object> toList(Object v) {
		List<Object> list = new ArrayList<>();
		if (v instanceof Collection) {
			list.addAll((Collection<?>) v);
		} else if (v != null && v.getClass().isArray()) {
			for (int i = 0; i < Array.getLength(v); i++) {
				list.add(Array.get(v, i));
			}
		} else {
			list.add(v);
		}
		return list;
	}

	@Override
	public String toString() {
		return property + " " + cp + " " + value + nests;
	}
}
