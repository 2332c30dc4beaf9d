/*
 * Script-callable function named `Relogin` that forces a fresh login for the wrapped connection
 * and returns the new login info.
 */
package kd.isc.iscb.platform.core.connector.webapi;

import javax.script.ScriptContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.script.core.NativeFunction;

public class ReloginFunction implements NativeFunction {
	private ConnectionWrapper cn;

	public ReloginFunction(ConnectionWrapper cn) {
		this.cn = cn;
	}

	@Override
	public String name() {
		return "Relogin";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		DynamicObject cfg = cn.getConfig();
		WebApiConnectionFactory factory = (WebApiConnectionFactory) cn
				.getFactory();
		// Dropping the entry from both the local and the global cache makes the following
		// getLoginInfo miss, so it reruns the factory's login script instead of returning the old
		// session.
		SessionUtil.removeLoginInfo(cfg);
		return SessionUtil.getLoginInfo(cfg, factory.getLoginScript(),
				factory.getExtensions());
	}
}
