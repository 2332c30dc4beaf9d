/*
 * Script function invokeBotp. It validates the argument count, converts the source ids to strings
 * and runs the conversion through the self connection factory, returning the factory's result.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 在当前账套中执行单据转换（BOTP）。
 * 参数分别为：转换规则编码，源单ID列表[，代理用户[，扩展参数]]
 */
public class BotpServiceInvoker implements NativeFunction {

	@Override
	@SuppressWarnings("unchecked")
	public Object call(ScriptContext ctx, Object[] args) {
		// Two to four arguments are accepted; fewer or more raise a business exception.
		if (args == null || args.length < 2 || args.length > 4) {
			throw new IscBizException(ResManager.loadKDString("参数个数不匹配。", "BotpServiceInvoker_0", "isc-iscb-platform-core", new Object[0]));
		}
		List<String> ids = new ArrayList<String>();
		// The second argument must be a collection; any other type fails with a
		// ClassCastException.
		for (Object id : (Collection<Object>) args[1]) {
			ids.add(D.s(id));
		}
		String proxyUser = args.length > 2 ? D.s(args[2]) : null;
		Map<String, Object> extendInfo = args.length > 3 ? (Map<String, Object>) args[3] : null;
		// A connection without configuration stands for the current account set.
		SelfConnection cn = new SelfConnection();
		return cn.getFactory().invokeBotp(cn, D.s(args[0]), ids, proxyUser, extendInfo);
	}

	@Override
	public String name() {
		return "invokeBotp";
	}
}
