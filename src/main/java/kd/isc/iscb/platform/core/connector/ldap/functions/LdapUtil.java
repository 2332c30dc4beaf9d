/*
 * Normalises LDAP search filters before they are used in a query.
 */
package kd.isc.iscb.platform.core.connector.ldap.functions;

/**
 * LDAP查询条件的处理。
 */
public class LdapUtil {

	/**
	 * 规范查询条件：去掉首尾空白，空条件查全部，不带括号的条件加上括号。
	 * 例如“uid=tom”变为“(uid=tom)”。
	 */
	public static String encodeFilter(String filter) {
		String f = filter == null ? "" : filter.trim();
		if (f.isEmpty()) {
			return "(objectClass=*)";
		}
		// A filter that already starts with "(" is returned trimmed but otherwise unchanged.
		return f.startsWith("(") ? f : "(" + f + ")";
	}
}
