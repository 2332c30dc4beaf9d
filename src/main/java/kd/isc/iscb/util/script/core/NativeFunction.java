/*
 * Contract for Java functions that scripts look up by name and call with the script context and an
 * argument array.
 */
package kd.isc.iscb.util.script.core;

import javax.script.ScriptContext;

/**
 * 由 Java 实现、在脚本中按 name() 调用的函数。
 */
public interface NativeFunction {

	String name();

	Object call(ScriptContext ctx, Object[] args);
}
