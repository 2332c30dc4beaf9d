/*
 * Calls a script function as a proxy user by switching the RequestContext around the call and
 * putting the caller's context back afterwards.
 */
package kd.isc.iscb.platform.core.fn.ext;

import java.util.Arrays;

import javax.script.ScriptContext;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * WithContext(代理用户, 函数[, 参数...])：以代理用户的身份调用函数，之后恢复原来的上下文。
 */
public class WithContext implements NativeFunction {

	@Override
	public String name() {
		return "WithContext";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		if (args.length < 2 || !(args[1] instanceof NativeFunction)) {
			throw new IscBizException(ResManager.loadKDString("WithContext 的参数应为：代理用户, 函数[, 参数...]。",
					"WithContext_0", "isc-iscb-platform-core", new Object[0]));
		}
		RequestContext current = RequestContext.get();
		try {
			ContextUtil.restoreAndGetContext(current, D.s(args[0]));
			// Arguments after the function are passed on, so WithContext(u, f, 1, 2) calls f with
			// [1, 2] and WithContext(u, f) calls it with an empty array.
			return ((NativeFunction) args[1]).call(ctx, Arrays.copyOfRange(args, 2, args.length));
		} finally {
			// In finally so the saved context returns even if switching users or the function
			// throws.
			RequestContextCreator.restoreForMQ(current);
		}
	}
}
