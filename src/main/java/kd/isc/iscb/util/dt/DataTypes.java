/*
 * Holds the built-in scalar types as shared instances and finds them by name or by java.sql.Types
 * code. The numeric, boolean and TIME types turn null or a whitespace-only string into null before
 * converting. STRING and UNKNOWN keep such values, and DATETIME and DATE hand every value to D.t.
 * The static block fills the name map once, so every lookup returns one of these instances.
 */
package kd.isc.iscb.util.dt;

import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import kd.isc.iscb.util.dt.i.AbstractSimpleDataType;

/**
 * 内置的简单类型，及按名称、按 java.sql.Types 查找类型。
 */
public final class DataTypes {

	public static final DataType STRING = new AbstractSimpleDataType("string") {
		@Override
		public Object narrow(Object v) {
			// BigDecimal uses toPlainString, so 1E+3 becomes "1000" rather than scientific
			// notation.
			return v == null || v instanceof String ? v : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
		}
	};

	public static final DataType INTEGER = new AbstractSimpleDataType("int") {
		@Override
		public Object narrow(Object v) {
			return isBlank(v) ? null : Integer.valueOf(D.i(v));
		}
	};

	public static final DataType LONG = new AbstractSimpleDataType("long") {
		@Override
		public Object narrow(Object v) {
			return isBlank(v) ? null : Long.valueOf(D.l(v));
		}
	};

	public static final DataType DECIMAL = new AbstractSimpleDataType("decimal") {
		@Override
		public Object narrow(Object v) {
			// A BigDecimal is kept as is; anything else goes through D.n and is rebuilt from its
			// text.
			return isBlank(v) ? null : v instanceof BigDecimal ? v : new BigDecimal(D.n(v).toString());
		}
	};

	/**
	 * It is not public, but get("double") still returns it, as does forSqlType for FLOAT, REAL and
	 * DOUBLE.
	 */
	private static final DataType DOUBLE = new AbstractSimpleDataType("double") {
		@Override
		public Object narrow(Object v) {
			return isBlank(v) ? null : Double.valueOf(D.n(v).doubleValue());
		}
	};

	public static final DataType BOOLEAN = new AbstractSimpleDataType("boolean") {
		@Override
		public Object narrow(Object v) {
			return isBlank(v) ? null : Boolean.valueOf(D.x(v));
		}
	};

	public static final DataType DATETIME = new AbstractSimpleDataType("datetime") {
		@Override
		public Object narrow(Object v) {
			return D.t(v);
		}
	};

	public static final DataType DATE = new AbstractSimpleDataType("date") {
		@Override
		public Object narrow(Object v) {
			Timestamp t = D.t(v);
			// Keeps only the calendar day of the timestamp.
			return t == null ? null : java.sql.Date.valueOf(t.toLocalDateTime().toLocalDate());
		}
	};

	public static final DataType TIME = new AbstractSimpleDataType("time") {
		@Override
		public Object narrow(Object v) {
			if (isBlank(v) || v instanceof Time) {
				return isBlank(v) ? null : v;
			}
			String s = v.toString().trim();
			// Short text with a colon is read as a clock time. With one colon, as in "09:30",
			// ":00" is appended. With two colons, as in "09:30:15", the text goes to Time.valueOf
			// unchanged.
			if (s.length() <= 8 && s.indexOf(':') > 0) {
				return Time.valueOf(s.indexOf(':') == s.lastIndexOf(':') ? s + ":00" : s);
			}
			// Longer text, or text without a colon, goes through D.t and keeps only its time of
			// day.
			return Time.valueOf(D.t(v).toLocalDateTime().toLocalTime());
		}
	};

	public static final DataType UNKNOWN = new AbstractSimpleDataType("variant") {
		@Override
		public Object narrow(Object v) {
			return v;
		}
	};

	private static final Map<String, DataType> NAMES = new HashMap<String, DataType>();

	static {
		for (DataType t : new DataType[] { STRING, INTEGER, LONG, DECIMAL, DOUBLE, BOOLEAN, DATETIME, DATE, TIME, UNKNOWN }) {
			NAMES.put(t.toString(), t);
		}
		alias(STRING, "string2", "text", "nclob", "varchar");
		alias(INTEGER, "integer");
		alias(LONG, "bigint");
		alias(DATETIME, "timestamp");
		alias(UNKNOWN, "unknown");
	}

	private DataTypes() {
	}

	private static void alias(DataType type, String... names) {
		for (String name : names) {
			NAMES.put(name, type);
		}
	}

	private static boolean isBlank(Object v) {
		// A string of spaces counts as blank, so INTEGER.narrow("  ") gives null without reaching
		// D.i.
		return v == null || v instanceof String && ((String) v).trim().isEmpty();
	}

	/**
	 * 按类型名称（不分大小写）查找；未知名称为 UNKNOWN，即不做转换。
	 */
	public static DataType get(String name) {
		// Trims and lower-cases the name first, so " BigInt " finds LONG through its alias.
		DataType type = name == null ? null : NAMES.get(name.trim().toLowerCase());
		return type == null ? UNKNOWN : type;
	}

	public static DataType listType(DataType elementType) {
		return new CollectionDataType(elementType);
	}

	/**
	 * 按 java.sql.Types 的值取对应的类型。
	 */
	public static DataType forSqlType(int sqlType) {
		// TINYINT and SMALLINT widen to INTEGER, and FLOAT and REAL widen to DOUBLE; codes not
		// listed, such as BLOB, fall to UNKNOWN.
		switch (sqlType) {
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
		case Types.NCHAR:
		case Types.NVARCHAR:
		case Types.LONGNVARCHAR:
		case Types.CLOB:
		case Types.NCLOB:
			return STRING;
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
			return INTEGER;
		case Types.BIGINT:
			return LONG;
		case Types.DECIMAL:
		case Types.NUMERIC:
			return DECIMAL;
		case Types.FLOAT:
		case Types.REAL:
		case Types.DOUBLE:
			return DOUBLE;
		case Types.BIT:
		case Types.BOOLEAN:
			return BOOLEAN;
		case Types.TIMESTAMP:
		case Types.TIMESTAMP_WITH_TIMEZONE:
			return DATETIME;
		case Types.DATE:
			return DATE;
		case Types.TIME:
			return TIME;
		default:
			return UNKNOWN;
		}
	}
}
