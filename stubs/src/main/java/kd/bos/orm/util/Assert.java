// Stand-in for the host's argument checks.
package kd.bos.orm.util;

public class Assert {

	public static void isTrue(boolean condition, String message) {
		if (!condition) {
			throw new IllegalArgumentException(message);
		}
	}

	public static void notNull(Object value, String message) {
		isTrue(value != null, message);
	}
}
