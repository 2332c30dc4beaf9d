/*
 * Runtime switches for the script engine; REF holds one subclass instance and is empty until
 * something sets it.
 */
package kd.isc.iscb.util.script;

import java.util.concurrent.atomic.AtomicReference;

/**
 * 脚本引擎的运行参数；由产品在启动时设置到 REF，每次比较时读取。
 */
public abstract class ScriptEngineParams {

	public static final AtomicReference<ScriptEngineParams> REF = new AtomicReference<ScriptEngineParams>();

	/**
	 * 为 true 时字符串与非字符串的 == 比较总是不相等
	 */
	public abstract boolean disableStringEqualsOthers();
}
