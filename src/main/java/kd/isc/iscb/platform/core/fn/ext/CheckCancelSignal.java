/*
 * Script function that delegates to SignalManager.checkCancelSignal. When that call returns
 * normally, the function returns null and the script carries on.
 */
package kd.isc.iscb.platform.core.fn.ext;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * CheckCancelSignal()：所在任务已被取消时抛出取消异常，用于脚本中的长循环。
 */
public class CheckCancelSignal implements NativeFunction {

	@Override
	public String name() {
		return "CheckCancelSignal";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		SignalManager.checkCancelSignal();
		return null;
	}
}
