/*
 * Shared helper that applies flow control to the connection and then calls, through the
 * connection's factory and for the given proxy user, the service named in the integration object's
 * full_name.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;

public class ServiceUtil {

	/**
	 * Calls the service named by the integration object's full name; the result is a reader, a
	 * list or whatever the service returns.
	 */
	public static Object callService(ConnectionWrapper cn, DynamicObject serviceMeta, Map<String, Object> params,
			String proxyUser) {
		ConnectionWrapper.ensureFluidControl(cn);
		return cn.getFactory().callService(cn, serviceMeta.getString("full_name"), params, proxyUser);
	}
}
