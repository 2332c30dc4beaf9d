/*
 * Shortcut for Json.toString with formatting on: null map values are written and the text is
 * indented.
 */
package kd.isc.iscb.util.misc;

import java.util.Map;

/**
 * The full, indented JSON text of a row, for the long text column of a log.
 */
public class Json2 {

	public static String toString(Map<String, Object> data) {
		return Json.toString(data, true);
	}
}
