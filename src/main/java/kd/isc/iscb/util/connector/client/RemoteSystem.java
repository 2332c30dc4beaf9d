/*
 * Sends the remote agent, through the given context proxy, a command map holding only command
 * "test", and ignores any reply.
 */
package kd.isc.iscb.util.connector.client;

import java.util.HashMap;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.AbstractRemoteContextProxy;

/**
 * Calls to an agent program that runs on the other system.
 */
public class RemoteSystem {

	/**
	 * Sends the agent the "test" command; an agent that cannot be reached or refuses throws.
	 */
	public static void test(AbstractRemoteContextProxy ctx) {
		Map<String, Object> params = new HashMap<>(2);
		params.put("command", "test");
		ctx.invoke(params);
	}
}
