// Stand-in for the host platform's user service: the user of the current request context.
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

public class UserServiceHelper {
	public static long getCurrentUserId() {
		return RequestContext.get().getCurrUserId();
	}
}
