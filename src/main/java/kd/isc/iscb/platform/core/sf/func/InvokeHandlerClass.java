/*
 * Script function that calls a data handler class in the connected system with a map input.
 */
package kd.isc.iscb.platform.core.sf.func;

import java.util.Map;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.dt.D;

/**
 * invokeHandlerClass(连接, 处理类, 输入[, 代理用户])：调用连接的系统中的数据处理类，返回处理结果。
 */
public class InvokeHandlerClass extends ConnectionFunction {
	public InvokeHandlerClass() {
		super(3, 4);
	}

	@Override
	public String name() {
		return "invokeHandlerClass";
	}

	@SuppressWarnings("unchecked")
	@Override
	Object call(ConnectionWrapper cn, Object[] args) {
		// The fourth factory argument is always null here; the optional fourth script argument
		// becomes the proxy user.
		return cn.getFactory().callDataHandler(cn, D.s(args[1]), (Map<String, Object>) args[2], null,
				D.s(arg(args, 3)));
	}
}
