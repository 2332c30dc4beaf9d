/*
 * Variant of invokeAction that passes a fifth argument to the same factory call as operation
 * parameters.
 */
package kd.isc.iscb.platform.core.sf.func;

import java.util.Map;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.dt.D;

/**
 * invokeActionWithParams(连接, 实体, 数据, 操作, 操作参数[, 代理用户])：带操作参数执行业务操作，返回操作结果。
 */
public class InvokeActionWithParams extends ConnectionFunction {
	public InvokeActionWithParams() {
		super(5, 6);
	}

	@Override
	public String name() {
		return "invokeActionWithParams";
	}

	@SuppressWarnings("unchecked")
	@Override
	Object call(ConnectionWrapper cn, Object[] args) {
		// The parameters argument is required and is cast to a map; a sixth argument, if given, is
		// the proxy user.
		return cn.getFactory().doBizAction(cn, D.s(args[1]), (Map<String, Object>) args[2], JUDGE_BY_NUMBER, D.s(args[3]),
				(Map<String, Object>) args[4], D.s(arg(args, 5)));
	}
}
