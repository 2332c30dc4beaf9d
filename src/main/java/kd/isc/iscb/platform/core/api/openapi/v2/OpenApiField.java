/*
 * Describes one open API parameter as a tree node and maps ISC type names to the open platform's
 * type labels. Name, type and the array flag are fixed at construction. Description and required
 * are set only by the five-argument constructor. Children are appended through addChild, which
 * returns this for chaining.
 */
package kd.isc.iscb.platform.core.api.openapi.v2;

import java.util.ArrayList;
import java.util.List;

import kd.isc.iscb.platform.core.api.parsers.model.IscFieldType;

/**
 * 开放平台API的一个参数：名称、ISC参数类型、是否数组、说明、是否必填和结构体的子参数。
 */
public class OpenApiField {

	/**
	 * 开放平台的参数类型。
	 */
	public enum OpenApiType {
		/**
		 * Each constant carries the label written into the parameter rows; for example, DECIMAL is
		 * written as BigDecimal.
		 */
		STRING("String"), INTEGER("Integer"), LONG("Long"), BOOLEAN("Boolean"), DOUBLE("Double"), DECIMAL("BigDecimal"),
		DATE("Date"), STRUCT("Struct"), FILE("File"), OBJECT("Object");

		private final String type;

		OpenApiType(String type) {
			this.type = type;
		}

		public String type() {
			return type;
		}
	}

	private final String name;
	/**
	 * Holds the ISC type name, not an OpenApiType; structTypeToOpenApiType converts it when the
	 * rows are written.
	 */
	private final String type;
	private final boolean isArray;
	private String desc;
	private boolean required;
	private final List<OpenApiField> children = new ArrayList<>();

	/**
	 * The shorter constructors leave desc null and required false.
	 */
	public OpenApiField(String name, String type) {
		this(name, type, false);
	}

	public OpenApiField(String name, String type, boolean isArray) {
		this.name = name;
		this.type = type;
		this.isArray = isArray;
	}

	public OpenApiField(String name, String type, boolean isArray, String desc, boolean required) {
		this(name, type, isArray);
		this.desc = desc;
		this.required = required;
	}

	/**
	 * Matching is case-insensitive through IscFieldType. Both string kinds become STRING, and
	 * unknown, null or unmapped names fall to OBJECT.
	 */
	public static OpenApiType structTypeToOpenApiType(String iscType) {
		switch (IscFieldType.getIscTypeByTypeName(iscType)) {
		case STRING:
		case STRING2:
			return OpenApiType.STRING;
		case INT:
			return OpenApiType.INTEGER;
		case LONG:
			return OpenApiType.LONG;
		case BOOLEAN:
			return OpenApiType.BOOLEAN;
		case DOUBLE:
			return OpenApiType.DOUBLE;
		case DECIMAL:
			return OpenApiType.DECIMAL;
		case DATETIME:
			return OpenApiType.DATE;
		case STRUCT:
			return OpenApiType.STRUCT;
		case IERP_FILE:
			return OpenApiType.FILE;
		default:
			return OpenApiType.OBJECT;
		}
	}

	public OpenApiField addChild(OpenApiField child) {
		children.add(child);
		return this;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public boolean isArray() {
		return isArray;
	}

	public String getDesc() {
		return desc;
	}

	public boolean isRequired() {
		return required;
	}

	/**
	 * Returns the live list, so changes made through it alter this field's tree.
	 */
	public List<OpenApiField> getChildren() {
		return children;
	}
}
