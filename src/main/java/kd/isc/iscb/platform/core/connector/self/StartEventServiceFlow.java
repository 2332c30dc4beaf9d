/*
 * Script function startEventServiceFlow: passes a service-flow id and the event data to
 * IerpDataPusher.startServiceFlow and returns its result.
 */
package kd.isc.iscb.platform.core.connector.self;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 用事件数据启动服务流程（当前发布的版本）。
 * 参数分别为：服务流程ID，事件数据
 */
public class StartEventServiceFlow implements NativeFunction {

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		// Both arguments are required; any other count raises before a flow is started.
		if (args == null || args.length != 2) {
			throw new IscBizException(ResManager.loadKDString("参数个数不匹配。", "StartEventServiceFlow_0", "isc-iscb-platform-core", new Object[0]));
		}
		// Unlike startEventDataCopy, the event data is passed as given and not wrapped into a
		// list.
		return IerpDataPusher.startServiceFlow(D.l(args[0]), args[1]);
	}

	@Override
	public String name() {
		return "startEventServiceFlow";
	}
}
