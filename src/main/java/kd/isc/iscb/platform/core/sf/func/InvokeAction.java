/*
 * Script function that runs one business operation on one record through the connection's factory.
 */
package kd.isc.iscb.platform.core.sf.func;

import java.util.Map;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.dt.D;

/**
 * invokeAction(连接, 实体, 数据, 操作[, 代理用户])：在连接的系统中对一条数据执行业务操作，返回操作结果。
 */
public class InvokeAction extends ConnectionFunction {
	public InvokeAction() {
		super(4, 5);
	}

	@Override
	public String name() {
		return "invokeAction";
	}

	@SuppressWarnings("unchecked")
	@Override
	Object call(ConnectionWrapper cn, Object[] args) {
		// The operation-parameter slot is passed as null; the optional fifth argument becomes the
		// proxy user.
		return cn.getFactory().doBizAction(cn, D.s(args[1]), (Map<String, Object>) args[2], JUDGE_BY_NUMBER, D.s(args[3]), null,
				D.s(arg(args, 4)));
	}
}
