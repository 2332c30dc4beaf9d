/*
 * Resets circuit breakers on this node, then broadcasts a "clear" call to CircuitBreakerManager
 * across the iscb app.
 */
package kd.isc.iscb.platform.core.util;

import kd.bos.mq.broadcast.BroadcastService;
import kd.isc.iscb.util.misc.circuitbreaker.CircuitBreakerManager;

public class CircuitBreakerUtil {
	/**
	 * 清理本机的熔断器实例并远程广播
	 */
	public static void clearBreakerInstanceAndBroadcast() {
		CircuitBreakerManager.clear();
		BroadcastService.broadcastMessageWithApp("iscb", CircuitBreakerManager.class.getName(), 
				"clear", new String[]{});
	}
}
