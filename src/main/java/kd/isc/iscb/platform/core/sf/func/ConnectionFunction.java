/*
 * Base class for script functions bound to a connection. The public call checks the argument count
 * and the type of the first argument, then delegates to the subclass's call with the cast
 * ConnectionWrapper and the full argument array. Subclasses therefore read their own arguments
 * starting at index 1.
 */
package kd.isc.iscb.platform.core.sf.func;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 在连接上调用的脚本函数：第一个参数为连接（如数据源资源），参数个数在 min 与 max 之间。
 */
abstract class ConnectionFunction implements NativeFunction {
	/**
	 * 候选键：没有主键值的数据按编码（number）在目标中查找，找不到即新增。
	 */
	static final Map<String, List<String>> JUDGE_BY_NUMBER = Collections.singletonMap("$",
			Collections.singletonList("number"));

	/**
	 * Inclusive bounds on the argument count, with the connection counted.
	 */
	private final int min;
	private final int max;

	ConnectionFunction(int min, int max) {
		this.min = min;
		this.max = max;
	}

	@Override
	public final Object call(ScriptContext ctx, Object[] args) {
		// A bad count or a first argument that is not a connection gives one message naming the
		// function and the allowed range; invokeAction called with 3 arguments, for example,
		// reports 4～5.
		if (args.length < min || args.length > max || !(args[0] instanceof ConnectionWrapper)) {
			throw new IscBizException(String.format(ResManager.loadKDString("函数 %s 的参数不正确：第一个参数应为连接，参数个数应为%s～%s个。",
					"ConnectionFunction_0", "isc-iscb-platform-core", new Object[0]), name(), min, max));
		}
		return call((ConnectionWrapper) args[0], args);
	}

	abstract Object call(ConnectionWrapper cn, Object[] args);

	/**
	 * Reads an optional trailing argument and gives null when the caller left it off; with four
	 * arguments, arg(args, 4) is null.
	 */
	static Object arg(Object[] args, int index) {
		return index < args.length ? args[index] : null;
	}
}
