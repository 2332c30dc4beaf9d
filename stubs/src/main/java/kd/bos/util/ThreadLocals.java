// Stand-in for the host platform's thread-local cleaner: a pooled thread drops the request context it ran with.
package kd.bos.util;

import kd.bos.context.RequestContext;

public class ThreadLocals {
	public static void release() {
		RequestContext.set(null);
	}
}
