/*
 * Resolves stored parameter type names to constants. Names are trimmed and compared ignoring case.
 */
package kd.isc.iscb.platform.core.api.parsers.model;

/**
 * API参数的字段类型，typeName 为参数定义中保存的类型名称（不分大小写）。
 */
public enum IscFieldType {
	STRING("string"), STRING2("string2"), BOOLEAN("boolean"), INT("int"), LONG("long"), DOUBLE("double"), DECIMAL("decimal"),
	DATETIME("datetime"), STRUCT("struct"), IERP_FILE("ierp_file"), UNKNOWN("unknown");

	private final String typeName;

	IscFieldType(String typeName) {
		this.typeName = typeName;
	}

	/**
	 * 未知或为空的类型名称返回 UNKNOWN。
	 */
	public static IscFieldType getIscTypeByTypeName(String typeName) {
		if (typeName != null) {
			for (IscFieldType t : values()) {
				// For example, " Decimal " resolves to DECIMAL, and the literal name "unknown"
				// also reaches UNKNOWN by a direct match.
				if (t.typeName.equalsIgnoreCase(typeName.trim())) {
					return t;
				}
			}
		}
		return UNKNOWN;
	}
}
