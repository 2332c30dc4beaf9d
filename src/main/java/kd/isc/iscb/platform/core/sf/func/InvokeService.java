/*
 * Script function that calls a named service in the connected system with a map input.
 */
package kd.isc.iscb.platform.core.sf.func;

import java.util.Map;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.dt.D;

/**
 * invokeService(连接, 服务, 输入[, 代理用户])：调用连接的系统中的服务，返回服务结果。
 */
public class InvokeService extends ConnectionFunction {
	public InvokeService() {
		super(3, 4);
	}

	@Override
	public String name() {
		return "invokeService";
	}

	@SuppressWarnings("unchecked")
	@Override
	Object call(ConnectionWrapper cn, Object[] args) {
		// The proxy user is null when the fourth argument is omitted.
		return cn.getFactory().callService(cn, D.s(args[1]), (Map<String, Object>) args[2], D.s(arg(args, 3)));
	}
}
