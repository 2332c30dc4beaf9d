/*
 * Script function bound to one connection and one proxy user when it is built. Each call first
 * applies the connection's flow control and then asks the connection factory to call the service
 * named by the first argument.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.Map;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * $service(name, params): calls a service of the connected system.
 */
public class ServiceInvoker implements NativeFunction {

	private final ConnectionWrapper cn;
	private final String proxyUser;

	public ServiceInvoker(ConnectionWrapper cn, String proxyUser) {
		this.cn = cn;
		this.proxyUser = proxyUser;
	}

	@Override
	public String name() {
		return "$service";
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		// The second argument, when present, is cast to a map, so any other type fails with
		// ClassCastException; without it the service gets null parameters.
		Map<String, Object> params = args.length > 1 ? (Map<String, Object>) args[1] : null;
		ConnectionWrapper.ensureFluidControl(cn);
		return cn.getFactory().callService(cn, D.s(args[0]), params, proxyUser);
	}
}
