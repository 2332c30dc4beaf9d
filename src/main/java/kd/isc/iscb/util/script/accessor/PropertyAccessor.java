/*
 * Reads and writes named properties of one host object type on behalf of scripts.
 */
package kd.isc.iscb.util.script.accessor;

/**
 * 脚本中宿主对象（如 DynamicObject）的属性读写方式，经 LifeScriptEngine.register 注册。
 */
public interface PropertyAccessor<T> {

	/**
	 * 适用的对象类型（含子类）
	 */
	Class<T> getTargetClass();

	/**
	 * Returns the property's value for scripts to use.
	 */
	Object get(T target, String property);

	/**
	 * @return false 表示不支持写入该属性
	 */
	boolean set(T target, String property, Object value);
}
