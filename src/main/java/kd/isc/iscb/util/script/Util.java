/*
 * Reads a named variable from a ScriptContext by delegating to getAttribute.
 */
package kd.isc.iscb.util.script;

import javax.script.ScriptContext;

/**
 * 脚本函数读取执行上下文中的变量。
 */
public class Util {

	public static Object get(ScriptContext ctx, String name) {
		return ctx.getAttribute(name);
	}
}
