/*
 * Shares one login session per account and connection across nodes through a distributed cache,
 * and keeps that session alive with a scheduled refresh chain. getLoginInfo returns an unexpired
 * cached session, or, under a distributed lock, runs the login script and stores the result under
 * a fresh task id, then schedules a refresher. Each refresher run proceeds only while the cached
 * entry still carries its task id; it runs the connection's refresh script, rewrites the entry
 * with a new expiry and reschedules itself. Login and refresh take the same lock name, and a
 * refresh failure deletes the entry, so the next request logs in again.
 */
package kd.isc.iscb.platform.core.connector.webapi.globalsession;

import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.webapi.ISessionCache;
import kd.isc.iscb.platform.core.connector.webapi.SessionCache;
import kd.isc.iscb.platform.core.connector.webapi.WebApiConnectionFactory;
import kd.isc.iscb.platform.core.task.LightTask;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.Script;

public class GlobalSessionCache implements ISessionCache {

    private GlobalSessionCache() {
    }

    private static final Log log = LogFactory.getLog(GlobalSessionCache.class);
    private static final String ISC_KEY_PREFIX = "iscwt_";
    public static final GlobalSessionCache INSTANCE = new GlobalSessionCache();
    /**
     * Entries are stored under the type key iscwt_ plus the account id, keyed by connection id,
     * with the GlobalCacheItem JSON as the value.
     */
    private static final DistributeSessionlessCache distributeCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("isc.webtoken");
    /**
     * Supplies 0 to 119 seconds of random extra TTL on top of the 86400-second base in putInCache,
     * for example 86400 + 37.
     */
    private static final SecureRandom rnd = new SecureRandom();
    // 初始缓存24小时
    private static final int CACHE_SAFETY_TTL = 86400;

    @Override
    public void clearCache() {
        String account = RequestContext.get().getAccountId();
        // Drops the sessions of every connection for the current account at once; any running
        // refresher then finds no entry and ends its chain without rescheduling.
        distributeCache.removeType(getIscCacheTypeKey(account));
    }

    @Override
    public void removeLoginInfo(DynamicObject cfg) {
        String connectionId = D.s(cfg.get("id"));
        removeConnectionCache(connectionId);
    }

    private String getIscCacheTypeKey(String account) {
        return ISC_KEY_PREFIX + account;
    }

    private void removeConnectionCache(String connectionId) {
        String account = RequestContext.get().getAccountId();
        distributeCache.remove(getIscCacheTypeKey(account), connectionId);
    }

    @Override
    public Object getLoginInfo(DynamicObject cfg, Script loginScript, Map<String, Object> extensions) {
        String account = RequestContext.get().getAccountId();
        String connectionId = D.s(cfg.get("id"));
        // The unlocked read is the fast path, and an expired item counts as a miss.
        GlobalCacheItem globalCacheItem = getItemFromCache(account, connectionId);
        if (null != globalCacheItem) {
            return globalCacheItem.getLoginInfo();
        }
        return atomicEvalLoginInfo(cfg, loginScript, extensions, account, connectionId);
    }

    /**
     * Re-reads the cache inside the lock so that callers who missed together run the login script
     * only once; the callers that arrive later return the session stored by the first.
     */
    private Object atomicEvalLoginInfo(DynamicObject cfg, Script loginScript, Map<String, Object> extensions, String account, String connectionId) {
        // 首次登录，在缓存未命中时保证原子行为
        try (DLock lock = DLock.createReentrant(getLockName(account, connectionId)).fastMode()) {
            lock.lock();
            GlobalCacheItem globalCacheItem = getItemFromCache(account, connectionId);
            if (null != globalCacheItem) {
                return globalCacheItem.getLoginInfo();
            }
            Object loginInfo = SessionCache.eval(cfg, loginScript, extensions);
            // 以新的任务标识覆盖原缓存，旧的刷新任务随之终止
            initialCache(account, connectionId, loginInfo);
            return loginInfo;
        }
    }

    private void initialCache(String account, String connectionId, Object loginInfo) {
        // One delay sets both the first refresh and the expiry, so the entry stays valid 180
        // seconds past the scheduled refresh.
        int delayTime = getDelayTime(loginInfo);
        long expireAt = getExpireAt(delayTime);
        GlobalCacheItem globalCacheItem = new GlobalCacheItem(connectionId, loginInfo, UUID.randomUUID().toString(), expireAt);
        putInCache(account, connectionId, globalCacheItem);
        newRefreshTask(globalCacheItem, delayTime);
    }

    private void putInCache(String account, String connectionId, GlobalCacheItem globalCacheItem) {
        distributeCache.put(getIscCacheTypeKey(account), connectionId, GlobalCacheItem.toJsonString(globalCacheItem),CACHE_SAFETY_TTL+rnd.nextInt(120));
    }

    private void newRefreshTask(GlobalCacheItem globalCacheItem, int delayTime) {
        LightTask task = new GlobalSessionRefresher(globalCacheItem);
        ScheduleManager.submit(task, delayTime);
    }

    private String getLockName(String account, String id) {
        // The account and connection id are joined without a separator, and the refresher takes
        // the same name, so a refresh never overlaps a login for that connection.
        return "/ISC/ISCB/WTRITESESSION/" + account + id;
    }

    private GlobalCacheItem getItemFromCache(String account, String connectionId) {
        String jsonStr = (String) distributeCache.get(getIscCacheTypeKey(account), connectionId);
        GlobalCacheItem item = GlobalCacheItem.fromJsonString(jsonStr);
        if (null != item && item.isExpired()) {
            return null;
        }
        return item;
    }

    private int getDelayTime(Object loginInfo) {
        // Example: a $refreshTime 600000 ms in the future gives diff 600 and a 600-second delay; a
        // past value gives a negative diff and the 5-second floor; a non-Map value or a
        // non-positive time keeps 900 seconds.
        int delay = 15 * 60;
        if (loginInfo instanceof Map) {
            long refreshTime = D.l(((Map) loginInfo).get("$refreshTime"));
            if (refreshTime > 0) {
                long diff = (refreshTime - System.currentTimeMillis()) / 1000;
                delay = Math.max(5, (int) diff);
            }
        }
        return delay;
    }

    // 定时刷新全局会话，缓存的任务标识变化时终止
    private final class GlobalSessionRefresher implements LightTask {

        /**
         * taskId is the token that this refresher checks against the cache; loginInfo is replaced
         * after each successful refresh, so the next delay is computed from the new value.
         */
        private String taskId;
        private String connectionId;
        private Object loginInfo;

        private GlobalSessionRefresher(GlobalCacheItem globalCacheItem) {
            this.taskId = globalCacheItem.getTaskId();
            this.connectionId = globalCacheItem.getConnectionId();
            this.loginInfo = globalCacheItem.getLoginInfo();
        }

        @Override
        public String getId() {
            // The task id also serves as the id this task reports to the scheduler.
            return taskId;
        }

        @Override
        public void run() {
            try {
                String account = RequestContext.get().getAccountId();
                // 延迟任务预检查
                boolean needRemove = cacheHasBeenChanged(account);
                if (needRemove) {
                    log.warn("连接配置(" + connectionId + ")的全局缓存已发生变化，终止刷新会话任务。");
                    return;
                }
                // 预检查不加锁，加锁后再做二次检查
                try (DLock lock = DLock.createReentrant(getLockName(account, connectionId)).fastMode()) {
                    lock.lock();
                    // 二次检查。
                    needRemove = cacheHasBeenChanged(account);
                    if (needRemove) {
                        log.warn("连接配置(" + connectionId + ")的全局缓存已发生变化，终止刷新会话任务。");
                        return;
                    }
                    evalRefreshScriptAndCacheResult(account);
                    log.warn("连接配置(" + connectionId + ")的全局缓存刷新成功。");
                }
                // Rescheduling happens after the lock is released, with the delay taken from the
                // refreshed loginInfo; the early returns above end the chain without rescheduling.
                ScheduleManager.submit(this, getDelayTime(this.loginInfo));
            } catch (Throwable e) {
                // Any failure, including a connection whose factory is not a
                // WebApiConnectionFactory, removes the entry and stops the chain, so the next
                // getLoginInfo logs in again under a new task id.
                removeConnectionCache(connectionId);
                log.warn("连接配置(" + connectionId + ")的全局缓存刷新失败。", e);
            }
        }

        /**
         * 缓存项已不存在或任务标识已变化
         */
        private boolean cacheHasBeenChanged(String account) {
            GlobalCacheItem item = getItemFromCache(account, connectionId);
            // An entry rewritten by a later login carries a new UUID, so it fails this equality
            // test.
            return item == null || !(item.getTaskId().equals(this.taskId));
        }

        private void evalRefreshScriptAndCacheResult(String account) {
            this.loginInfo = evalRefreshScript(connectionId, this.loginInfo);
            int delayTime = getDelayTime(this.loginInfo);
            long expireAt = getExpireAt(delayTime);
            // Keeps this task's id, so the chain still owns the entry after the write.
            GlobalCacheItem globalCacheItem = new GlobalCacheItem(this.connectionId, this.loginInfo, this.taskId, expireAt);
            // 更新令牌
            putInCache(account, this.connectionId, globalCacheItem);
        }

        private Object evalRefreshScript(String connectionId, Object loginInfo) {
            // The connection id string is parsed back to a long to load the current connection,
            // and with it the refresh script and extensions of that connection's factory.
            ConnectionWrapper cn = ConnectionManager.getConnection(D.l(connectionId));
            WebApiConnectionFactory factory = (WebApiConnectionFactory) cn.getFactory();
            return SessionCache.evalRefresh(cn.getConfig(), factory.getRefreshScript(), loginInfo, factory.getExtensions());
        }
    }

    // 预留3分钟的过期容错
    private static long getExpireAt(int delayTime) {
        // Example: a delay of 900 gives now + (900 + 180) * 1000 = now + 1,080,000 ms.
        return System.currentTimeMillis() + (delayTime + 180) * 1000L;
    }
}
