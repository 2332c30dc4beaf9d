// Stand-in for the host platform's context creator: puts a copy of the given context on the current thread.
package kd.bos.context;

public class RequestContextCreator {
	public static void restoreForMQ(RequestContext ctx) {
		RequestContext.set(ctx == null ? null : ctx.copy());
	}
}
