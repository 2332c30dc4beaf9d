/*
 * Stores the fixed function name for NativeFunction implementations, so subclasses only have to
 * supply call.
 */
package kd.isc.iscb.util.script.core;

/**
 * 按名称注册的脚本函数
 */
public abstract class NamedFunction implements NativeFunction {

	private final String name;

	protected NamedFunction(String name) {
		this.name = name;
	}

	@Override
	public String name() {
		return name;
	}
}
