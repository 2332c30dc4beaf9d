/*
 * Binds the "." name; Script.asSetter checks for an instance under that compile-context key.
 */
package kd.isc.iscb.util.script.accessor;

import kd.isc.iscb.util.script.core.Identifier;

/**
 * 变量路径中 "." 的解析方式：赋值前逐级检查路径上的对象，缺少的中间对象自动创建为 Map。
 * 放入编译上下文的 "." 键后，对 Script.asSetter() 生效。
 */
public class TestedBeforeNameAccessor extends Identifier {

	@Override
	public String name() {
		return ".";
	}
}
