/*
 * invoke calls run by default, and run throws by default. A subclass that overrides neither fails
 * on its first call, with its class name in the message.
 */
package kd.isc.iscb.util.trace;

import kd.bos.dataentity.resource.ResManager;

/**
 * 在跟踪节点内执行的任务：覆盖 run()（无结果）或 invoke()（有结果）之一。
 */
public abstract class TraceTask {

	public void run() {
		throw new UnsupportedOperationException(String.format(ResManager.loadKDString("%s 既未实现 run() 也未实现 invoke()。",
				"TraceTask_0", "isc-iscb-platform-core", new Object[0]), getClass().getName()));
	}

	public Object invoke() {
		run();
		return null;
	}
}
