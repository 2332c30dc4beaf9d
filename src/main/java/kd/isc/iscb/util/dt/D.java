/*
 * Collects static helpers that turn loosely typed values into strings, numbers, booleans and
 * timestamps, treating null and blank text as empty instead of failing. Timestamp parsing tries a
 * fixed list of formatters in order and the first success wins. e converts checked exceptions at
 * throw D.e(e) sites, and sleep turns interruption into an error.
 */
package kd.isc.iscb.util.dt;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.err.CommonError;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 容忍null的取值转换：s 文本、l 长整数、i 整数、x 布尔、t 时间戳、n 数值。
 */
public final class D {

	public static final Charset UTF_8 = StandardCharsets.UTF_8;

	/**
	 * Tried in this order; the first two accept an optional fraction of up to nine digits, and the
	 * ISO formatter comes last for the form with a T between date and time.
	 */
	private static final DateTimeFormatter[] DATE_TIME_FORMATS = { withFraction("yyyy-M-d H:m:s"),
			withFraction("yyyy/M/d H:m:s"), DateTimeFormatter.ofPattern("yyyy-M-d H:m"),
			DateTimeFormatter.ofPattern("yyyy/M/d H:m"), DateTimeFormatter.ISO_LOCAL_DATE_TIME };

	/**
	 * Date-only forms become midnight of that day; BASIC_ISO_DATE reads eight digits without
	 * separators.
	 */
	private static final DateTimeFormatter[] DATE_FORMATS = { DateTimeFormatter.ofPattern("yyyy-M-d"),
			DateTimeFormatter.ofPattern("yyyy/M/d"), DateTimeFormatter.BASIC_ISO_DATE };

	private D() {
	}

	private static DateTimeFormatter withFraction(String pattern) {
		// The fraction is optional and parsed with its decimal point, so seconds with or without
		// .123 both match.
		return new DateTimeFormatterBuilder().appendPattern(pattern).optionalStart()
				.appendFraction(ChronoField.NANO_OF_SECOND, 0, 9, true).optionalEnd().toFormatter();
	}

	/**
	 * null 与空白文本为 null，其余取其文本。
	 */
	public static String s(Object v) {
		if (v == null) {
			return null;
		}
		if (v instanceof BigDecimal) {
			// toPlainString avoids exponent notation, so a BigDecimal of 1E+3 gives "1000".
			return ((BigDecimal) v).toPlainString();
		}
		String s = v.toString();
		// Blank text means null, but non-blank text comes back untrimmed, so " a " stays " a ".
		return s.trim().isEmpty() ? null : s;
	}

	/**
	 * null 与空白为 0；数值取整；布尔为 1/0；日期为毫秒数；文本按数字解析。
	 */
	public static long l(Object v) {
		if (v == null) {
			return 0;
		}
		if (v instanceof Number) {
			// Fractions are truncated toward zero: 12.9 gives 12 and -12.9 gives -12.
			return ((Number) v).longValue();
		}
		if (v instanceof Boolean) {
			return ((Boolean) v).booleanValue() ? 1 : 0;
		}
		if (v instanceof Date) {
			return ((Date) v).getTime();
		}
		String s = v.toString().trim();
		if (s.isEmpty()) {
			return 0;
		}
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			// Text such as "12.9" or "1e3" fails parseLong and goes through BigDecimal, giving 12
			// and 1000; text that is no number makes BigDecimal throw NumberFormatException.
			return new BigDecimal(s).longValue();
		}
	}

	public static int i(Object v) {
		// The cast keeps the low 32 bits, so 4294967297 becomes 1 without an error.
		return (int) l(v);
	}

	/**
	 * null 为 false；数值非 0 为 true；文本 "true"（不分大小写）或非 0 数字为 true。
	 */
	public static boolean x(Object v) {
		if (v == null) {
			return false;
		}
		if (v instanceof Boolean) {
			return ((Boolean) v).booleanValue();
		}
		if (v instanceof Number) {
			// The test runs on double, so 0.0 and -0.0 are false and NaN is true.
			return ((Number) v).doubleValue() != 0;
		}
		String s = v.toString().trim();
		if ("true".equalsIgnoreCase(s)) {
			return true;
		}
		try {
			// "1.5" and "-2" are true, "0.00" is false, and text that is not a number, blank text
			// included, is false.
			return new BigDecimal(s).signum() != 0;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * null 与空白为 null；日期、毫秒数、日期时间文本（含 ISO 格式）转为时间戳。
	 */
	public static Timestamp t(Object v) {
		if (v == null || v instanceof Timestamp) {
			// null or an existing Timestamp is returned as the same object, not a copy.
			return (Timestamp) v;
		}
		if (v instanceof Date) {
			return new Timestamp(((Date) v).getTime());
		}
		if (v instanceof Number) {
			return new Timestamp(((Number) v).longValue());
		}
		if (v instanceof Calendar) {
			return new Timestamp(((Calendar) v).getTimeInMillis());
		}
		if (v instanceof LocalDateTime) {
			return Timestamp.valueOf((LocalDateTime) v);
		}
		if (v instanceof LocalDate) {
			return Timestamp.valueOf(((LocalDate) v).atStartOfDay());
		}
		if (v instanceof OffsetDateTime) {
			return Timestamp.from(((OffsetDateTime) v).toInstant());
		}
		String s = v.toString().trim();
		if (s.isEmpty()) {
			return null;
		}
		// An all-digit string longer than eight characters is read as epoch milliseconds; eight
		// digits or fewer fall through, so a compact eight-digit date reaches BASIC_ISO_DATE
		// below.
		if (s.chars().allMatch(Character::isDigit) && s.length() > 8) {
			return new Timestamp(Long.parseLong(s));
		}
		for (DateTimeFormatter f : DATE_TIME_FORMATS) {
			try {
				// LocalDateTime has no zone, so Timestamp.valueOf places it in the JVM's default
				// time zone.
				return Timestamp.valueOf(LocalDateTime.parse(s, f));
			} catch (DateTimeParseException e) {
				// next format
			}
		}
		for (DateTimeFormatter f : DATE_FORMATS) {
			try {
				return Timestamp.valueOf(LocalDate.parse(s, f).atStartOfDay());
			} catch (DateTimeParseException e) {
				// next format
			}
		}
		try {
			// Last try: an ISO date-time with an offset such as +08:00 or Z, converted to its
			// instant.
			return Timestamp.from(OffsetDateTime.parse(s).toInstant());
		} catch (DateTimeParseException e) {
			// The parse error is kept as the cause, and the message quotes the trimmed input.
			throw new IllegalArgumentException(String.format(ResManager.loadKDString("无法将“%s”转换为日期时间。", "D_0",
					"isc-iscb-platform-core", new Object[0]), s), e);
		}
	}

	/**
	 * null 与空白为 null；数值原样；其余按十进制数解析。
	 */
	public static Number n(Object v) {
		if (v == null || v instanceof Number) {
			return (Number) v;
		}
		if (v instanceof Boolean) {
			// Booleans become Integer 1 or 0.
			return ((Boolean) v).booleanValue() ? 1 : 0;
		}
		String s = v.toString().trim();
		// Text is kept exact as BigDecimal, so "0.1" gets no binary rounding; non-numeric text
		// throws NumberFormatException.
		return s.isEmpty() ? null : new BigDecimal(s);
	}

	/**
	 * 供 throw D.e(e) 使用：运行时异常原样返回，Error 直接抛出，其余包装为业务异常。
	 */
	public static RuntimeException e(Throwable e) {
		if (e instanceof RuntimeException) {
			return (RuntimeException) e;
		}
		if (e instanceof Error) {
			// An Error is thrown from inside e itself, so the caller's throw statement never runs
			// for it.
			throw (Error) e;
		}
		// Without a message, toString supplies the text, which includes the class name; the
		// original exception stays as the cause.
		return new IscBizException(e.getMessage() == null ? e.toString() : e.getMessage(), e);
	}

	/**
	 * 可修改的列表。
	 */
	@SafeVarargs
	public static <T> List<T> asList(T... values) {
		// Copying out of Arrays.asList makes the result growable, unlike the fixed-size view.
		return new ArrayList<T>(Arrays.asList(values));
	}

	public static String format(Date date, String pattern) {
		// A new SimpleDateFormat per call, because that class is not thread-safe; it formats in
		// the default time zone.
		return date == null ? null : new SimpleDateFormat(pattern).format(date);
	}

	public static void sleep(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Restoring the interrupt flag before wrapping lets code further up still see that the
			// thread was interrupted.
			Thread.currentThread().interrupt();
			throw CommonError.THREAD_INTERRUPTED.wrap(e);
		}
	}
}
