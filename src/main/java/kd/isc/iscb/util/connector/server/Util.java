/*
 * Pulls the table name that follows FROM, UPDATE or INTO out of SQL text. All three public methods
 * share one scanner: it finds the keyword as a whole word, skips whitespace and reads up to
 * whitespace, '(' or ','. Matching is case-sensitive, so callers pass upper-cased SQL.
 */
package kd.isc.iscb.util.connector.server;

/**
 * Table names out of upper-cased SQL statements.
 */
public class Util {

	/**
	 * The table after FROM (SELECT, DELETE).
	 */
	public static String getFromSelect(String sql) {
		return nameAfter(sql, "FROM");
	}

	public static String getFromUpdate(String sql) {
		return nameAfter(sql, "UPDATE");
	}

	public static String getFromInsert(String sql) {
		return nameAfter(sql, "INTO");
	}

	/**
	 * The name that follows the first stand-alone keyword, without quotes; null when there is
	 * none.
	 */
	private static String nameAfter(String sql, String keyword) {
		// Each occurrence is tried in turn; a hit inside a longer word, such as FROM in FROMX,
		// fails the separator test and the search resumes one character further on.
		for (int i = sql.indexOf(keyword); i >= 0; i = sql.indexOf(keyword, i + 1)) {
			int j = i + keyword.length();
			// The keyword needs a boundary on both sides, so a keyword at the very end of the text
			// has nothing after it and is skipped.
			if ((i == 0 || isSeparator(sql.charAt(i - 1))) && j < sql.length() && isSeparator(sql.charAt(j))) {
				while (j < sql.length() && Character.isWhitespace(sql.charAt(j))) {
					j++;
				}
				int k = j;
				// For INSERT INTO T_A(ID, NAME) the name stops at '(' and gives T_A; a comma ends
				// it too, so FROM A, B gives A.
				while (k < sql.length() && !Character.isWhitespace(sql.charAt(k)) && sql.charAt(k) != '(' && sql.charAt(k) != ',') {
					k++;
				}
				// Quote and bracket characters are removed anywhere in the name, so "S"."T"
				// becomes S.T and [T] becomes T.
				String name = sql.substring(j, k).replace("\"", "").replace("`", "").replace("[", "").replace("]", "");
				// Only whitespace after the keyword, or a name made only of quote marks, gives
				// null instead of an empty string.
				return name.isEmpty() ? null : name;
			}
		}
		return null;
	}

	private static boolean isSeparator(char c) {
		// Spaces and control characters (anything up to ' '), quotes, backticks and parentheses
		// count as word boundaries, so FROM"T" and (SELECT are both recognised.
		return c <= ' ' || c == '"' || c == '`' || c == '(' || c == ')';
	}
}
