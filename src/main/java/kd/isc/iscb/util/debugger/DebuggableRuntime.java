/*
 * Gives a debugger what it reads from a running script: the text being run, the variable context
 * and a metadata map.
 */
package kd.isc.iscb.util.debugger;

import java.util.Map;

import kd.isc.iscb.util.script.context.Context;

/**
 * 正在执行、可被调试的运行时：它的资源、变量作用域和描述信息。
 */
public interface DebuggableRuntime {

	DebuggableResource getResource();

	Context getContext();

	Map<String, Object> getMeta();
}
