/*
 * Contract that converts a value into a type's inner, stored and JSON forms.
 */
package kd.isc.iscb.util.dt;

/**
 * 数据类型：narrow 把外部传入的值转为本类型的内部值，forSave 转为可存库的值，forJson 转为可写入JSON的值。
 */
public interface DataType {

	Object narrow(Object outerValue);

	Object forSave(Object innerValue);

	Object forJson(Object innerValue);
}
