/*
 * Formats a date with the caller's SimpleDateFormat. That class is not thread-safe, so a format
 * shared across threads needs outside locking.
 */
package kd.isc.iscb.platform.core.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtil {

	public static String getInteTime(Date date, SimpleDateFormat format) {
		return format.format(date);
	}
}
