/*
 * Base for lazy context values; eval receives the script's execution context.
 */
package kd.isc.iscb.util.script.core;

import javax.script.ScriptContext;

/**
 * 放在上下文中的延迟取值：脚本引用其名称时才求值。
 */
public abstract class Evaluator {

	public abstract Object eval(ScriptContext ctx);
}
