/*
 * Script function that runs an EAS conversion rule over a list of source ids through the
 * connection's factory.
 */
package kd.isc.iscb.platform.core.sf.func;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.dt.D;

/**
 * invokeEasBotp(EAS 连接, 转换规则编码, 源单 id 列表[, 代理用户[, 扩展参数]])：在 EAS 中执行单据转换，返回目标单 id。
 */
public class InvokeEasBotp extends ConnectionFunction {
	public InvokeEasBotp() {
		super(3, 5);
	}

	@Override
	public String name() {
		return "invokeEasBotp";
	}

	@SuppressWarnings("unchecked")
	@Override
	Object call(ConnectionWrapper cn, Object[] args) {
		List<String> ids = new ArrayList<String>();
		// The third argument must be a collection, and its ids of any type become strings before
		// the call, so [101, "A7"] becomes ["101", "A7"].
		for (Object id : (Collection<Object>) args[2]) {
			ids.add(D.s(id));
		}
		return cn.getFactory().invokeBotp(cn, D.s(args[1]), ids, D.s(arg(args, 3)),
				(Map<String, Object>) arg(args, 4));
	}
}
