/*
 * Builds a RequestContext that acts as a proxy user within the current context's account and
 * tenant. A proxy user string is resolved against bos_user by id, number, phone or username and
 * turned into a small map of user fields. That map is cached per account, tenant and user text,
 * then used to fill a new context that copies trace id, tenant code and user agent from the source
 * context. clearCollection empties the cache.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.platform.core.util.DataTypeEqualsUtil;
import kd.isc.iscb.util.data.LocalCache;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Triple;

public class ProxyUserUtil {

    /**
     * Keyed by account id, tenant id and proxy user text, so the same user text in another account
     * or tenant gets its own entry.
     */
    private final static LocalCache<Triple<String, String, String>, Map<String, Object>> USER_CACHE = new LocalCache<>(
            1000);

    /**
     * Fields loaded for each user; loadUserInfo reads the primary key, name, usertype, useropenid
     * and the entry rows' ispartjob and dpt_id.
     */
    public static final String SELECTED_FIELDS = "id,name,number,username,usertype,phone,useropenid,entryentity.ispartjob,entryentity.dpt_id";

    public static final String USER_TYPE = "usertype";
    public static final String USER_OPENID = "useropenid";
    public static final String NAME = "name";
    public static final String IS_PART_JOB = "ispartjob";
    public static final String DPT_ID = "dpt_id";
    public static final String ENTRYENTITY = "entryentity";

    public static RequestContext createRequestContext(RequestContext ctx, String proxy_user) {
        return createRequestContext(ctx, proxy_user, ctx.getLang());
    }

    public static RequestContext createRequestContext(RequestContext ctx, String proxy_user, Lang lang) {
        String accountId = ctx.getAccountId();
        String tenantId = ctx.getTenantId();
        Triple<String, String, String> key = new Triple<>(accountId, tenantId, proxy_user);
        // On a miss the user is looked up and stored. A failed lookup throws before put, so
        // unknown users are never cached.
        Map<String, Object> user = USER_CACHE.get(key);
        if (user == null) {
            user = get(proxy_user);
            USER_CACHE.put(key, user);
        }
        return createRequestContext(ctx, user, lang);
    }

    public static RequestContext createRequestContext(Map<String, Object> user) {
        RequestContext current = RequestContext.get();
        return createRequestContext(current, user, current.getLang());
    }

    public static RequestContext createRequestContext(RequestContext current, Map<String, Object> user, Lang lang) {
        String accountId = current.getAccountId();
        String tenantId = current.getTenantId();
        // The user id as text serves both as the context's user id and as its uid. The org id is
        // set only when loadUserInfo found a dpt_id.
        String userId = D.s(user.get("id"));
        RequestContext rc = ContextUtil.createRequestContext(accountId, tenantId, userId, D.s(user.get(NAME)));
        rc.setTraceId(current.getTraceId());
        rc.setTenantCode(current.getTenantCode());
        rc.setUserAgent(current.getUserAgent());
        rc.setUserType(D.s(user.get(USER_TYPE)));

        rc.setUserOpenId(D.s(user.get(USER_OPENID)));
        rc.setUid(String.valueOf(userId));

        rc.setLang(lang);
        final Object dpt_id = user.get(DPT_ID);
        if (dpt_id != null) {
            rc.setOrgId(D.l(dpt_id));
        }
        return rc;
    }

    public static Map<String, Object> loadUserInfo(DynamicObject info) {
        Map<String, Object> user = new HashMap<>();
        user.put("id", info.getPkValue());
        user.put(NAME, info.getString(NAME));
        user.put(USER_TYPE, info.getString(USER_TYPE));
        user.put(USER_OPENID, info.getString(USER_OPENID));
        // Only rows whose ispartjob is false set dpt_id. If several such rows exist, the last one
        // wins; a user whose rows all have ispartjob true gets no dpt_id.
        for (DynamicObject entry : info.getDynamicObjectCollection(ENTRYENTITY)) {
            if (!entry.getBoolean(IS_PART_JOB)) {
                user.put(DPT_ID, entry.getLong(DPT_ID));
            }
        }
        return user;
    }

    public static Map<String, Object> get(String proxy_user) {
        DynamicObject user;
        // Text that matches the integer type is tried as id, number or phone; any other text is
        // tried as number or username.
        if (DataTypeEqualsUtil.isMatchType(proxy_user, "integer")) {
            user = getByInteger(proxy_user);
        } else {
            user = getByString(proxy_user);
        }
        if (user != null) {
            return loadUserInfo(user);
        } else {
            throw new IscBizException(String.format(
                    ResManager.loadKDString("未找到代理用户%s。", "ProxyUserUtil_4", "isc-iscb-platform-core"), proxy_user));
        }
    }

    private static DynamicObject getByInteger(String proxy_user) {
        // The three conditions are ORed; for example, 1001 matches a user whose id is 1001 or
        // whose number or phone is 1001.
        QFilter filter = new QFilter("id", "=", D.l(proxy_user)).or(new QFilter("number", "=", proxy_user))
                .or(new QFilter("phone", "=", proxy_user));
        return BusinessDataServiceHelper.loadSingle("bos_user", SELECTED_FIELDS, new QFilter[] { filter });
    }

    private static DynamicObject getByString(String proxy_user) {
        QFilter filter = new QFilter("number", "=", proxy_user).or(new QFilter("username", "=", proxy_user));
        DynamicObject[] users = BusinessDataServiceHelper.load("bos_user", SELECTED_FIELDS, new QFilter[] { filter });
        // Exactly one match is required. Zero or several matches throw with the user text in the
        // message, so this path never returns null to get.
        if (users.length == 1) {
            return users[0];
        } else if (users.length == 0) {
            throw new IscBizException(String.format(ResManager.loadKDString("根据工号或用户名: %s,没有找到代理用户。",
                    "ProxyUserUtil_5","isc-iscb-platform-core"), proxy_user));
        } else {
            throw new IscBizException(String.format(
                    ResManager.loadKDString("根据工号或用户名: %s,找到多个代理用户。", "ProxyUserUtil_6", "isc-iscb-platform-core"),
                    proxy_user));
        }
    }

    /**
     * This is an instance method, but the cache is static, so calling it on any instance empties
     * the cache for every caller.
     */
    public void clearCollection() {
        USER_CACHE.clear();
    }
}
