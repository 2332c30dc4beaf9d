/*
 * Immutable span of hours, minutes, seconds and milliseconds. It is converted to milliseconds for
 * date arithmetic, and no field is normalised or range-checked.
 */
package kd.isc.iscb.util.script.feature.tool.date;

/**
 * 时间间隔：时、分、秒、毫秒。
 */
public class TimeSpan {

	private final int hours;
	private final int minutes;
	private final int seconds;
	private final int milliseconds;

	public TimeSpan(int hours, int minutes, int seconds, int milliseconds) {
		this.hours = hours;
		this.minutes = minutes;
		this.seconds = seconds;
		this.milliseconds = milliseconds;
	}

	public int getHours() {
		return hours;
	}

	long toMillis() {
		// The first multiplication widens to long, so large hour counts cannot overflow int. For
		// example, 1:02:03.004 gives ((1*60+2)*60+3)*1000+4 = 3723004.
		return ((hours * 60L + minutes) * 60L + seconds) * 1000L + milliseconds;
	}

	@Override
	public String toString() {
		return String.format("%d:%02d:%02d.%03d", hours, minutes, seconds, milliseconds);
	}
}
