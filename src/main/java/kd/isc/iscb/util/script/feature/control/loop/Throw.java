/*
 * Turns a thrown script value into message text. Null and scalars go through String.valueOf, so
 * null gives "null". A Throwable gives its own message, which may be null. Any other value is
 * written as JSON.
 */
package kd.isc.iscb.util.script.feature.control.loop;

import kd.isc.iscb.util.misc.Json;

/**
 * 脚本 throw 的值转为异常消息文本。
 */
public class Throw {

	public static String toMessage(Object value) {
		if (value == null || value instanceof CharSequence || value instanceof Number || value instanceof Boolean) {
			return String.valueOf(value);
		}
		if (value instanceof Throwable) {
			return ((Throwable) value).getMessage();
		}
		return Json.toString(value);
	}
}
