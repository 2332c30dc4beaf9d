/*
 * Script function startEventDataCopy: takes a start-plan id and event data and passes them to
 * IerpDataPusher.startDataCopy, returning whatever that call returns.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.util.Collections;
import java.util.List;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 用事件数据启动集成方案的启动方案。
 * 参数分别为：启动方案ID，事件数据（Map或List）
 */
public class StartEventDataCopy implements NativeFunction {

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		// Exactly two arguments are required; a null array or any other count raises the localized
		// mismatch error before anything starts.
		if (args == null || args.length != 2) {
			throw new IscBizException(ResManager.loadKDString("参数个数不匹配。", "StartEventDataCopy_0", "isc-iscb-platform-core", new Object[0]));
		}
		// A single Map, or any value that is not a List, is wrapped as a one-element list, so
		// startDataCopy always receives rows.
		List<?> rows = args[1] instanceof List ? (List<?>) args[1] : Collections.singletonList(args[1]);
		return IerpDataPusher.startDataCopy(D.l(args[0]), rows);
	}

	@Override
	public String name() {
		return "startEventDataCopy";
	}
}
