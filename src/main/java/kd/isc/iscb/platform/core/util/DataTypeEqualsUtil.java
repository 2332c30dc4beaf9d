/*
 * Checks whether a value fits a named data type. Only integer is supported, and any other type
 * throws IllegalArgumentException.
 */
package kd.isc.iscb.platform.core.util;

import java.util.regex.Pattern;

/**
 * 判断值是否符合给定的数据类型。
 */
public class DataTypeEqualsUtil {

	private static final Pattern INTEGER = Pattern.compile("[+-]?\\d+");

	/**
	 * type为"integer"时：整数，或全为数字的文本（可带正负号）。
	 */
	public static boolean isMatchType(Object value, String type) {
		if (!"integer".equalsIgnoreCase(type)) {
			throw new IllegalArgumentException(type);
		}
		// Boxed whole numbers match without a range check. For example, " -12 " matches after
		// trim, while "1.0" or a BigInteger do not.
		if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
			return true;
		}
		return value instanceof String && INTEGER.matcher(((String) value).trim()).matches();
	}
}
