/*
 * Collects NativeFunctions under their names for one tool. isFor decides which objects may use the
 * method-call form.
 */
package kd.isc.iscb.util.script.core;

import java.util.HashMap;
import java.util.Map;

/**
 * 一组脚本函数：在脚本中按 工具名.函数名(...) 调用；isFor 为 true 的对象还可用 对象.函数名(...) 调用，对象作为第一个参数。
 */
public abstract class AbstractToolKit {

	private final Map<String, NativeFunction> functions = new HashMap<String, NativeFunction>();

	protected void register(NativeFunction fn) {
		// A later function with the same name replaces the earlier one.
		functions.put(fn.name(), fn);
	}

	public abstract boolean isFor(Object target);

	/**
	 * 工具名：类名去掉 ToolKit 后缀，如 FtpToolKit 为 Ftp
	 */
	public String name() {
		String name = getClass().getSimpleName();
		// Matching ignores case and needs at least one character before it, so "FtpToolkit" gives
		// "Ftp" while "ToolKit" stays "ToolKit".
		int i = name.toLowerCase().lastIndexOf("toolkit");
		return i > 0 ? name.substring(0, i) : name;
	}

	public NativeFunction get(String name) {
		return functions.get(name);
	}
}
