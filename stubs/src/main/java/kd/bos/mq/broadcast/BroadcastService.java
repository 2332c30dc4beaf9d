// Stand-in for the host platform's broadcast: this host is one node, so the named public method is called here by
// reflection. As with a broadcast, a failure is logged and not returned to the sender.
package kd.bos.mq.broadcast;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

public class BroadcastService {
	private static final Log LOG = LogFactory.getLog(BroadcastService.class);

	public static void broadcastMessageWithApp(String appId, String className, String methodName, Object[] args) {
		try {
			DispatchServiceHelper.invokeLocal(Class.forName(className), methodName, args);
		} catch (Exception e) {
			LOG.warn("broadcast " + appId + " " + className + "#" + methodName + " failed", e);
		}
	}
}
