/*
 * Type-name strings used in API documents; each equals its constant's name.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.apixml;

/**
 * 接口文档中的数据类型标识。
 */
public interface Const {

	String ENTRIES = "ENTRIES";
	String STRUCT = "STRUCT";
	String ENUM = "ENUM";
	String ARRAY = "ARRAY";
}
