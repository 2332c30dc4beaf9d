/*
 * Builds RequestContext objects for another account, tenant or user from the context on the
 * current thread, reads tenant properties, and switches the thread to a proxy user's context when
 * a proxy user is named. Only restoreAndGetContext changes the thread's context; the builders just
 * return the new objects.
 */
package kd.isc.iscb.platform.core.util;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.login.utils.SystemPropertyUtils;
import kd.isc.iscb.platform.core.connector.self.ProxyUserUtil;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 请求上下文的创建与切换。创建的上下文不会自动装到当前线程上。
 */
public class ContextUtil {

	/**
	 * 给定账套与租户的上下文，其余取自当前上下文。
	 */
	public static RequestContext createRequestContext(String accountId, String tenantId) {
		// Needs a RequestContext on the current thread, which supplies every field that is not set
		// below.
		RequestContext ctx = RequestContext.get().copy();
		ctx.setAccountId(accountId);
		ctx.setTenantId(tenantId);
		return ctx;
	}

	public static RequestContext createRequestContext(String accountId, String tenantId, String userId, String userName) {
		RequestContext ctx = createRequestContext(accountId, tenantId);
		ctx.setUserId(userId);
		// userId and uid are both set to the same value.
		ctx.setUid(userId);
		ctx.setUserName(userName);
		return ctx;
	}

	/**
	 * 当前租户的租户参数。
	 */
	public static String getTenantProperty(String key) {
		return SystemPropertyUtils.getProptyByTenant(key, RequestContext.get().getTenantId());
	}

	/**
	 * 有代理用户时切换到代理用户的上下文并返回它，调用方用完后自行恢复current；没有代理用户时不切换，返回null。
	 */
	public static RequestContext restoreAndGetContext(RequestContext current, String proxyUser) {
		if (StringUtil.isEmpty(proxyUser)) {
			return null;
		}
		RequestContext ctx = ProxyUserUtil.createRequestContext(current, proxyUser);
		// From here on, the thread runs as the proxy user until the caller puts current back.
		RequestContextCreator.restoreForMQ(ctx);
		return ctx;
	}
}
