/*
 * Shifts a Date by the span's total milliseconds and returns a new Date; a negative span moves it
 * earlier.
 */
package kd.isc.iscb.util.script.feature.tool.date;

import java.util.Date;

/**
 * 日期加上时间间隔。
 */
public class DateAdd {

	public static Date calc(Date date, TimeSpan span) {
		return new Date(date.getTime() + span.toMillis());
	}
}
