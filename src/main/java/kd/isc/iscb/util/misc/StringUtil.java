package kd.isc.iscb.util.misc;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collection;

public class StringUtil {

	/**
	 * Null, empty and blank texts are empty.
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.trim().isEmpty();
	}

	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * The text of the value cut to at most max characters; null stays null.
	 */
	public static String trim(Object value, int max) {
		if (value == null) {
			return null;
		}
		String s = value.toString();
		return s.length() > max ? s.substring(0, max) : s;
	}

	/**
	 * The text, or the default when the text is empty.
	 */
	public static String trim(String s, String defaultValue) {
		return isEmpty(s) ? defaultValue : s;
	}

	/**
	 * The items joined by commas.
	 */
	public static String join(Collection<?> items) {
		return join(items, ",");
	}

	public static String join(Object[] items) {
		return join(Arrays.asList(items), ",");
	}

	public static String join(Collection<?> items, String separator) {
		StringBuilder s = new StringBuilder();
		for (Object item : items) {
			if (s.length() > 0) {
				s.append(separator);
			}
			s.append(item);
		}
		return s.toString();
	}

	/**
	 * How often sub occurs in s, without overlaps.
	 */
	public static int count(String s, String sub) {
		if (s == null || sub == null || sub.isEmpty()) {
			return 0;
		}
		int n = 0;
		for (int i = s.indexOf(sub); i >= 0; i = s.indexOf(sub, i + sub.length())) {
			n++;
		}
		return n;
	}

	/**
	 * The message of the error, or its class name when it has none.
	 */
	public static String getMessage(Throwable e) {
		String message = e.getMessage();
		return message == null ? e.getClass().getName() : message;
	}

	/**
	 * The messages of the error and of its causes, one per line, each given once.
	 */
	public static String getCascadeMessage(Throwable e) {
		StringBuilder s = new StringBuilder();
		for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
			String message = getMessage(t);
			if (s.indexOf(message) < 0) {
				if (s.length() > 0) {
					s.append('\n');
				}
				s.append(message);
			}
		}
		return s.toString();
	}

	/**
	 * The stack trace text of the error, causes included.
	 */
	public static String toString(Throwable e) {
		StringWriter w = new StringWriter();
		e.printStackTrace(new PrintWriter(w));
		return w.toString();
	}

	/**
	 * Keeps the first keep characters and replaces the rest by a hash of the whole text, so that
	 * ids can be told apart in logs without being shown.
	 */
	public static String hashMask(String s, int keep) {
		if (s == null) {
			return null;
		}
		String head = s.length() > keep ? s.substring(0, keep) : s;
		return head + "***" + Hash.mur16(s).substring(0, 6);
	}
}
