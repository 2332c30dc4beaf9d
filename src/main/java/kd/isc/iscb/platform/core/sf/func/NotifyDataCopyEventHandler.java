/*
 * Script function that passes event data to EventDispatcher for a given trigger type and trigger
 * id, and returns whatever the dispatcher returns.
 */
package kd.isc.iscb.platform.core.sf.func;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.self.triggerhandler.EventDispatcher;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * notifyDataCopyEventHandler(触发类型, 触发 id, 数据)：把事件数据交给该触发类型的事件处理类（iscb/event_handler.properties）。
 */
public class NotifyDataCopyEventHandler implements NativeFunction {

	@Override
	public String name() {
		return "notifyDataCopyEventHandler";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		// Exactly three arguments are required; unlike the connection functions, this one has no
		// optional arguments.
		if (args.length != 3) {
			throw new IscBizException(ResManager.loadKDString("参数个数不匹配。", "NotifyDataCopyEventHandler_0",
					"isc-iscb-platform-core", new Object[0]));
		}
		// Only the type and the id are converted; the data argument is passed on unchanged.
		return EventDispatcher.dispatch(D.s(args[0]), D.l(args[1]), args[2]);
	}
}
