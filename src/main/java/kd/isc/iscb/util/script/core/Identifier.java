/*
 * Base for named compile-context bindings; name gives the binding key.
 */
package kd.isc.iscb.util.script.core;

/**
 * 编译上下文中按名称（或运算符，如 "."）绑定的语法扩展。
 */
public abstract class Identifier {

	public abstract String name();
}
