/*
 * Resolves connection factories registered in FactoryManager by type and resets the extension
 * environment across nodes. get and both find overloads send the looked-up object through check,
 * which returns it only when it implements ConnectionFactory and otherwise throws. find returns
 * null when no factory is registered for the account, and find(type) uses the current request's
 * account. resetEnvironment clears local state first, then broadcasts so other nodes repeat the
 * reset for the same tenant and account.
 */
package kd.isc.iscb.platform.core.connector;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.mq.broadcast.BroadcastService;
import kd.isc.iscb.platform.core.connector.webapi.SessionUtil;
import kd.isc.iscb.platform.core.factory.FactoryManager;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 数据库类型
 * <p>
 * 按类型获取对应的连接工厂。
 */

@SdkDeprecated
public final class DatabaseType {

    /**
     * @param type ID
     * @return {@link ConnectionFactory}
     * @see #find(String, String)
     */
    public static ConnectionFactory get(String type) {
        Object factory = FactoryManager.get(type);
        return check(type, factory);
    }

    /**
     * @param type ID
     * @return {@link ConnectionFactory}
     */
    public static ConnectionFactory find(String type) {
        String account = RequestContext.get().getAccountId();
        return find(type, account);
    }

    /**
     * @param type    ID
     * @param account 账号
     * @return {@link ConnectionFactory} 或 {@code null}
     */
    public static ConnectionFactory find(String type, String account) {
        Object factory = FactoryManager.find(type, account);
        // An unregistered type yields null here rather than an exception.
        if (factory == null) {
            return null;
        }
        return check(type, factory);
    }

    private static ConnectionFactory check(String type, Object factory) {
        if (factory instanceof ConnectionFactory) {
            return (ConnectionFactory) factory;
        }

        // The message names both the type and the offending class so a misregistered factory can
        // be located.
        String text = String.format(
                ResManager.loadKDString("类型（%1$s）关联的工厂类（%2$s）没有实现接口（ConnectionFactory）。",
                        "DatabaseType_3", "isc-iscb-platform-core", new Object[0]), type, factory.getClass()
                        .getName());
        throw new IllegalArgumentException(text);
    }

    public static String getForm(String type) {
        return FactoryManager.getForm(type);
    }

    /**
     * 重置扩展环境，并广播通知其他节点
     */
    public static void resetEnvironment() {
        // Local factories and the global session cache are reset before broadcasting.
        FactoryManager.resetEnvironment();
        SessionUtil.clearGlobalCache();
        RequestContext ctx = RequestContext.get();
        // Other nodes of the iscb app get resetEnvironmentForMQ on FactoryManager with the tenant
        // and account, so they reset the same context.
        BroadcastService.broadcastMessageWithApp("iscb", FactoryManager.class.getName(), "resetEnvironmentForMQ", new String[]{ctx.getTenantId(), ctx.getAccountId()});
    }

}
