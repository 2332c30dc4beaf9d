/*
 * The blank test relies on trim, so only characters up to U+0020 count as blank.
 */
package kd.isc.iscb.util.script.misc;

/**
 * 字符串工具。
 */
public class StringUtil {

	/**
	 * null 或只含空白时为空
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.trim().isEmpty();
	}
}
