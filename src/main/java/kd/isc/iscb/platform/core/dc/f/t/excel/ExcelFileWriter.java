/*
 * Converts single values to the cell text used by the CSV and XLSX writers, with one rule per
 * value type.
 */
package kd.isc.iscb.platform.core.dc.f.t.excel;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import kd.isc.iscb.util.misc.Json;

/**
 * Cell texts of exported data files.
 */
public class ExcelFileWriter {

	/**
	 * Dates as "yyyy-MM-dd HH:mm:ss", decimals without exponent, structures as JSON, null as "".
	 */
	public static String toString(String key, Object value) {
		if (value == null) {
			return "";
		}
		if (value instanceof Date) {
			// A new formatter is created on every call because SimpleDateFormat is not
			// thread-safe. Milliseconds are dropped by the pattern.
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
		}
		if (value instanceof BigDecimal) {
			// Trailing zeros are stripped and the result is written in plain notation. For
			// example, 2.500 gives "2.5" and 1E+2 gives "100".
			return ((BigDecimal) value).stripTrailingZeros().toPlainString();
		}
		if (value instanceof Map || value instanceof Collection) {
			return Json.toString(value);
		}
		return value.toString();
	}
}
