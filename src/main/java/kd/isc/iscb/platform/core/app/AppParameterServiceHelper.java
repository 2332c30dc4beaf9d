/*
 * Stores application parameters as key/value rows in T_ISC_APP_PARAMS on the ISCB route and serves
 * reads from a per-account local memory cache, where the whole table sits as one map under the
 * APPID entry. The write methods putAppParameter, putAppParameters and removeAppParameter change
 * the table first and then clear the current account's cache, so the next cached read reloads the
 * full table. A separate static map, localCache, holds per-account values from
 * SystemParamServiceHelper for getAppParam(key). resetAppParamCache clears both caches on this
 * node and broadcasts the same reset to other nodes. Both caches pick the account from
 * RequestContext.
 */
package kd.isc.iscb.platform.core.app;

import java.sql.Connection;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.entity.param.AppParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.broadcast.BroadcastService;
import kd.bos.orm.util.Assert;
import kd.bos.param.ParameterOrgUtils;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.isc.iscb.platform.core.connector.self.SelfTableACL;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

public class AppParameterServiceHelper {
    private static final String T_ISC_APP_PARAMS = "T_ISC_APP_PARAMS";
    private static Log logger = LogFactory.getLog(AppParameterServiceHelper.class);
    private static final String APPID = "TV3/VDJ86RC";
    /**
     * Account id to the map loaded by SystemParamServiceHelper. getAppParam fills it lazily and
     * mqResetAppParamCache drops one account's entry.
     */
    private static ConcurrentHashMap<String, Map<String, Object>> localCache;
    static {
        // Warms the cache when the class loads. A failure is only logged, so the class still
        // initializes. getAllParameters uses only the LocalMemoryCache and never localCache, so it
        // can run before localCache is assigned below.
        try {
            getAllParameters();
        } catch (Exception e) {
            logger.warn("unable to load config from T_ISC_APP_PARAMS.", e);
        }
        localCache = new ConcurrentHashMap<>();
    }

    /**
     * Reads the table directly, merges those rows into the cached map, and returns the freshly
     * read map rather than the cached one.
     */
    public static Map<String, Object> getAllParameters() {
        Map<String, Object> result = loadFromDB();
        putAppParametersToCache(result);
        return result;
    }

    private static Map<String, Object> loadFromDB() {
        // Every value is read as a string. An empty table gives an empty map.
        return DB.query(DBRoute.of("ISCB"), "SELECT FID, FVALUE FROM " + T_ISC_APP_PARAMS, null, rs -> {
            Map<String, Object> params = new HashMap<>(16);
            while (rs.next()) {
                params.put(rs.getString(1), rs.getString(2));
            }
            return params;
        });
    }

    public static void putAppParameters(Map<String, Object> params) {
        // All entries share one connection, which is closed in finally even if an entry fails. If
        // updateRecord throws, clearCache is not reached.
        Connection cn = TX.getConnection("ISCB", false);
        try {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                updateRecord(cn, entry.getKey(), entry.getValue());
            }
        } finally {
            DbUtil.close(cn, true);
        }
        clearCache();
    }

    public static void putAppParameter(String key, String value) {
        Connection cn = TX.getConnection("ISCB", false);
        try {
            updateRecord(cn, key, value);
        } finally {
            DbUtil.close(cn, true);
        }
        clearCache();
    }

    private static void clearCache() {
        // Clears only the current account's LocalMemoryCache. The static localCache map is not
        // touched here.
        LocalMemoryCache cache = getLocalCache(RequestContext.get().getAccountId());
        cache.clear();
    }

    public static void removeAppParameter(String key) {
        DB.execute(DBRoute.of("ISCB"), "DELETE FROM " + T_ISC_APP_PARAMS + " WHERE FID = ?", new String[] { key });
        clearCache();
    }

    /**
     * Writes by counting first. A count of 0 inserts a new row; otherwise only the existing row's
     * FVALUE, modifier and time are updated. Both paths record the current user id and time, and
     * store the value as D.s(value). A null id or value fails the assert before any SQL runs.
     */
    private static void updateRecord(Connection cn, String id, Object value) {
        Assert.isTrue(id != null && value != null, ResManager.loadKDString("配置字段和值不能为空。", "AppParameterServiceHelper_0", "isc-iscb-platform-core", new Object[0]));
        Object count = DbUtil.executeScalar(cn, "SELECT count(*) FROM " + T_ISC_APP_PARAMS + " WHERE FID = ?", Collections.singletonList(id), Collections.singletonList(Types.VARCHAR));
        if (D.l(count) == 0) {
            List<Object> values = Arrays.asList(id, D.s(value), D.l(RequestContext.get().getUserId()), D.t(System.currentTimeMillis()));
            List<Integer> types = Arrays.asList(Types.VARCHAR, Types.VARCHAR, Types.BIGINT, Types.TIMESTAMP);
            DbUtil.executeUpdate(cn, "INSERT INTO " + T_ISC_APP_PARAMS + " (FID, FVALUE, FMODIFIER, FMODIFIED_TIME) VALUES(?,?,?,?)", values, types);
        } else {
            List<Object> values = Arrays.asList(D.s(value), D.l(RequestContext.get().getUserId()), D.t(System.currentTimeMillis()), id);
            List<Integer> types = Arrays.asList(new Integer[]{Types.VARCHAR, Types.BIGINT, Types.TIMESTAMP, Types.VARCHAR});
            DbUtil.executeUpdate(cn, "UPDATE " + T_ISC_APP_PARAMS + " SET FVALUE = ?, FMODIFIER =?, FMODIFIED_TIME = ? where FID = ?", values, types);
        }
    }

    /**
     * On a cache miss, loads the whole table, caches it, and then looks the key up. A cached entry
     * that is not a Map yields null.
     */
    public static Object getParameterFromCache(String key) {
        LocalMemoryCache cache = getLocalCache(RequestContext.get().getAccountId());
        Object data = cache.get(APPID);
        if (data == null) {
            Map<String, Object> params = loadFromDB();
            cache.put(APPID, params);
            return params.get(key);
        } else if (data instanceof Map) {
            return ((Map<?, ?>) data).get(key);
        } else {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> getAllParametersFromCache() {
        LocalMemoryCache cache = getLocalCache(RequestContext.get().getAccountId());
        Map<String, Object> data = (Map<String, Object>) cache.get(APPID);
        if (data == null) {
            data = loadFromDB();
            cache.put(APPID, data);
        }
        return data;
    }

    private static void putAppParametersToCache(Map<String, Object> params) {
        Map<String, Object> data = getAllParametersFromCache();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            data.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Only the exact string "yes" turns control on. A missing key, any other value, or an
     * exception during lookup all give false.
     */
    public static boolean isEnableControl() {
        try {
            return "yes".equals(getParameterFromCache("enable_control"));
        } catch (Exception e) {
            logger.warn("get enable_control param value failed", e);
        }
        return false;
    }

    /**
     * Called on every read and write. Looks up or creates the account's cache named
     * ISC_APP_PARAMETER with the timeout and size set here.
     */
    private static LocalMemoryCache getLocalCache(String acctId) {
        CacheConfigInfo info = new CacheConfigInfo();
        info.setTimeout(43200);
        info.setMaxMemSize(10000);
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(acctId, "ISC_APP_PARAMETER", info);
    }

    /**
     * The fixed APPID plus the root org from ParameterOrgUtils identify the aggregated parameter
     * set that getAppParam(key) loads.
     */
    public static AppParam getAppParam() {
        AppParam apm = new AppParam();
        // 聚合所有参数都记录在该appId下面
        apm.setAppId(APPID);
        apm.setOrgId(ParameterOrgUtils.getParamRootOrgId());
        return apm;
    }

    /**
     * 获取参数聚合的参数值，走缓存
     *
     * @param key 参数名称
     * @return 参数值
     */
    public static Object getAppParam(String key) {
        // The first call for an account loads and stores the map. Later calls reuse it until
        // mqResetAppParamCache removes that account.
        String accountId = RequestContext.get().getAccountId();
        Map<String, Object> map = localCache.get(accountId);
        if (map == null) {
            map = SystemParamServiceHelper.loadAppParameterFromCache(getAppParam());
            localCache.put(accountId, map);
        }
        return map.get(key);
    }

    /**
     * Resets this node directly, then broadcasts to app "iscb" so other nodes run
     * mqResetAppParamCache with the same account id. Finally it also clears the LocalMemoryCache.
     */
    public static void resetAppParamCache() {
        String accountId = RequestContext.get().getAccountId();
        mqResetAppParamCache(accountId);
        BroadcastService.broadcastMessageWithApp("iscb", AppParameterServiceHelper.class.getName(), "mqResetAppParamCache", new Object[]{accountId});
        // 清除缓存
        clearCache();
    }

    /**
     * Called by name through the broadcast in resetAppParamCache, so its name and its single
     * String parameter must match that call. It also clears SelfTableACL's cache for the account.
     */
    public static void mqResetAppParamCache(String accountId) {
        localCache.remove(accountId);
        SelfTableACL.clearCache(accountId);
    }
}
