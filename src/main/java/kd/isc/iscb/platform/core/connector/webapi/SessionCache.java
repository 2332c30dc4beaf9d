/*
 * Caches the result of each connection's login script under the request's account and the config
 * id, and keeps that result fresh. On a miss, getLoginInfo runs the login script in a context
 * built by createContext, stores an Item and schedules a SessionRefresher. The refresher runs the
 * factory's refresh script with the current login info as `$session`, stores the result and
 * reschedules itself. If the refresh fails, it drops the entry, so the next getLoginInfo logs in
 * again. Cache lookups read the account from RequestContext.
 */
package kd.isc.iscb.platform.core.connector.webapi;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.self.MicroServiceInvoker2;
import kd.isc.iscb.platform.core.connector.wechat.CallWechatByCloudPlatform;
import kd.isc.iscb.platform.core.task.LightTask;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.task.TaskWorker;
import kd.isc.iscb.util.data.ReadLockFreeMap;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.trace.TraceItem;
import kd.isc.iscb.util.trace.TraceManager;

public class SessionCache {

	/**
	 * Clears only the current account's sessions; refreshers of removed items stop at their next
	 * run through the identity check in run.
	 */
	public static void clearCache() {
		getCache().clear();
	}

	public static void removeLoginInfo(DynamicObject cfg) {
		Map<Long, Item> cache = getCache();
		long id = D.l(cfg.get("id"));
		// Removing the entry also makes its scheduled refresher exit without running the script.
		cache.remove(id);
	}

	/**
	 * 根据accountId和connectionId删除会话
	 * @param accountId
	 * @param connectionIds
	 */
	public static void removeByConnectionIds(String accountId, List<Long> connectionIds) {
		// Uses the given account instead of the request's account.
		Map<Long, Item> cache = getCacheByAccountId(accountId);
		for (Long connectionId : connectionIds) {
			cache.remove(connectionId);
		}
	}

	public static Object getLoginInfo(DynamicObject cfg, Script loginScript,
			Map<String, Object> extensions) {
		Map<Long, Item> cache = getCache();
		long id = D.l(cfg.get("id"));
		Item item = cache.get(id);
		// A hit is returned without any expiry check; freshness depends entirely on the refresher.
		if (item != null) {
			return item.loginInfo;
		}
		TraceItem current = TraceManager.current();
		// When an enabled trace is active, tracing is switched off while the login script runs.
		if (current == null || current.isDisableTrace()) {
			item = createSession(cache, id, cfg, loginScript, extensions);
		} else {
			item = createSessionWithoutTrace(cfg, loginScript, extensions,
					cache, id, current);
		}
		return item.loginInfo;
	}

	private static Item createSessionWithoutTrace(DynamicObject cfg,
			Script loginScript, Map<String, Object> extensions,
			Map<Long, Item> cache, long id, TraceItem current) {
		current.disableTrace();
		try {
			return createSession(cache, id, cfg, loginScript, extensions);
		} finally {
			// In finally, so tracing is restored even when the login script throws.
			current.enableTrace();
		}
	}

	private static Item createSession(Map<Long, Item> cache, long id,
			DynamicObject cfg, Script loginScript,
			Map<String, Object> extensions) {
		Item item = new Item();
		item.connectionId = id;
		try {
			item.loginInfo = eval(cfg, loginScript, extensions);
		} catch (Exception e) {
			String linkName = D.s(cfg.get("name"));
			String linkNumber = D.s(cfg.get("number"));
			throw new IscBizException(String.format(
					ResManager.loadKDString(
							"连接配置【%1$s（%2$s）】的连接类型登录脚本执行异常。",
							"SessionCache_2", "isc-iscb-platform-core", new Object[0]), linkName, linkNumber), e);
		}
		item.extensions = extensions;
		// Stored before scheduling so that the refresher's identity check finds this exact Item.
		cache.put(id, item);
		createRefreshTask(item);
		return item;
	}

	private static void createRefreshTask(Item item) {
		LightTask task = new SessionRefresher(item);
		int delay = getDelayTime(item);
		ScheduleManager.submit(task, delay);
	}

	private static int getDelayTime(Item item) {
		// The default is 900 seconds. If loginInfo is a Map with a positive `$refreshTime` in
		// epoch millis, the delay is the seconds left, at least 5; a time already past keeps 900.
		// Example: 120000 ms ahead gives 120, and 3000 ms ahead gives 3, which is raised to 5.
		int delay = 15 * 60;
		if (item.loginInfo instanceof Map) {
			long refreshTime = D.l(((Map<?, ?>) item.loginInfo)
					.get("$refreshTime"));
			if (refreshTime > 0L) {
				long diff = (refreshTime - System.currentTimeMillis()) / 1000L;
				if (diff > 0L) {
					delay = Math.max(5, (int) diff);
				}
			}
		}
		return delay;
	}

	public static Object eval(DynamicObject cfg, Script script,
			Map<String, Object> extensions) {
		// `$session` is null here because no session exists yet during login.
		Map<String, Object> ctx = createContext(cfg, null, extensions);
		return script.eval(ctx);
	}

	static Map<String, Object> createContext(DynamicObject cfg, Object session,
			Map<String, Object> extensions) {
		// Custom-page connectors get a context built from `attr_e1`, and extensions are ignored.
		if ("@#is_custom_page".equals(D.s(cfg.get("attr5")))) { // 自定义连接器
			return getCustomContext(cfg, session);
		} else {
			return getContext(cfg, session, extensions);
		}
	}

	private static Map<String, Object> getContext(DynamicObject cfg,
			Object session, Map<String, Object> extensions) {
		// Extensions are copied first, so the fixed `$` keys and helper functions below override
		// any extension with the same name.
		Map<String, Object> ctx = new HashMap<String, Object>(extensions);
		ctx.put("$website", getWebsite(cfg));
		ctx.put("$protocal", cfg.get("http_protocal"));
		ctx.put("$ip", cfg.get("server_ip"));
		ctx.put("$port", cfg.get("server_port"));
		ctx.put("$user", cfg.get("user"));
		ctx.put("$password", cfg.get("password"));
		ctx.put("$lang", cfg.get("icid"));
		ctx.put("$data_center", cfg.get("data_center"));
		ctx.put("$session", session);
		ctx.put("$web_app", cfg.get("web_app"));
		ctx.put("$tenant_id", cfg.get("tenant"));
		ctx.put("$account_id", cfg.get("account"));
		ctx.put("$app_id", cfg.get("appid"));
		ctx.put("$app_securet", cfg.get("appsecret"));
		ctx.put("invokeMicroService2", new MicroServiceInvoker2());
		ctx.put("callWechatByCloudPlatform", new CallWechatByCloudPlatform());
		// Scripts see the config entity itself as `this`.
		ctx.put("this", new DynamicObjectContext(cfg));
		return ctx;
	}

	private static String getWebsite(DynamicObject cfg) {
		String protocal = D.s(cfg.get("http_protocal"));
		int port = D.i(cfg.get("server_port"));
		if (port <= 0) {
			if ("https".equals(protocal)) {
				port = 443;
			} else {
				port = 80;
			}
		}
		return protocal + "://" + cfg.get("server_ip") + ":" + port;
	}

	/**
	 * 自定义连接器配置专用
	 *
	 * @param cfg
	 * @param session
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> getCustomContext(DynamicObject cfg,
			Object session) {
		Map<String, Object> ctx = new HashMap<String, Object>();
		ctx.put("$website", getWebsite(cfg));
		ctx.put("$protocal", cfg.get("http_protocal"));
		ctx.put("$ip", cfg.get("server_ip"));
		ctx.put("$port", cfg.get("server_port"));
		ctx.put("$session", session);

		ctx.put("invokeMicroService2", new MicroServiceInvoker2());
		ctx.put("callWechatByCloudPlatform", new CallWechatByCloudPlatform());

		// 自定界面配置
    	Map<String,Object> map = new HashMap<>();
    	map.put("http_protocal", cfg.get("http_protocal"));
    	map.put("server_ip", cfg.get("server_ip"));
    	map.put("server_port", cfg.get("server_port"));
    	
    	// `attr_e1` keys are merged after the three base fields and replace them on a clash;
    	// `this` here is a plain map, not the config entity.
    	String json = D.s(cfg.get("attr_e1"));
    	if(json != null) {
    		Map<String, Object> params = (Map<String, Object>) Json.toObject(json);
    		map.putAll(params);
    	}
    	ctx.put("this", map);
		return ctx;
	}

	private static ReadLockFreeMap<Long, Item> getCache() {
		String account = RequestContext.get().getAccountId();
		return getCacheByAccountId(account);
	}

	private static ReadLockFreeMap<Long, SessionCache.Item> getCacheByAccountId(String account) {
		ReadLockFreeMap<Long, Item> cache = caches.get(account);
		// The per-account map is created on first use.
		if (cache == null) {
			caches.put(account, new ReadLockFreeMap<Long, Item>());
			cache = caches.get(account);
		}
		return cache;
	}

	/**
	 * One cached login per connection; loginInfo is volatile so that a value replaced by the
	 * refresher is visible to other threads reading it.
	 */
	private static class Item {
		private long connectionId;
		private volatile Object loginInfo;
		/**
		 * Kept so that refreshes rebuild the same script context the login used.
		 */
		private Map<String, Object> extensions;
	}

	private static final class SessionRefresher implements LightTask {
		private final Item item;
		private String id;

		private SessionRefresher(Item item) {
			this.id = UUID.randomUUID().toString();
			this.item = item;
		}

		public void run() {
			// Ends the refresh chain if the entry was removed or replaced by a newer Item, such as
			// after Relogin, so only the current Item keeps refreshing.
			if (getCache().get(this.item.connectionId) != this.item) {
				return;
			}
			try {
				TraceManager.disableTrace();
				Object loginInfo = evalRefreshScript(this.item);
				this.refreshLoginInfo(this.item, loginInfo);
				int delay = getDelayTime(this.item);
				// Resubmits this same task, with the same id, using a delay derived from the new
				// loginInfo.
				ScheduleManager.submit(this, delay);
			} catch (Throwable e) {
				// Any failure discards the session, so the next getLoginInfo performs a full
				// login.
				Map<Long, Item> cache = getCache();
				cache.remove(item.connectionId);
				log.warn("刷新会话(" + this.item.connectionId + ")失败！", e);
			}
		}

		private void refreshLoginInfo(Item item, Object loginInfo) {
			item.loginInfo = loginInfo;
		}

		private Object evalRefreshScript(Item item) {
			ConnectionWrapper cn = ConnectionManager
					.getConnection(item.connectionId);
			Throwable e = null;
			try {
				WebApiConnectionFactory factory = (WebApiConnectionFactory) cn
						.getFactory();
				Map<String, Object> ctx = SessionCache.createContext(
						cn.getConfig(), item.loginInfo, item.extensions);
				// Gives the refresh script a way to fall back to a full login.
				ctx.put("Relogin", new ReloginFunction(cn));
				return factory.getRefreshScript().eval(ctx);
			} catch (Throwable e1) {
				e = e1;
				throw e1;
			} finally {
				if (cn != null) {
					// On failure, close errors are added as suppressed to the original error
					// instead of replacing it.
					if (e != null) {
						// keep the original failure, attach close failures to it
						try {
							cn.close();
						} catch (Throwable e1) {
							e.addSuppressed(e1);
						}
					} else {
						cn.close();
					}
				}
			}
		}

		@Override
		public String getId() {
			return this.id;
		}
	}

	/**
	 * Runs the given refresh script once, with the same context and Relogin function as the
	 * refresher, but the result is only returned and nothing in the cache changes.
	 */
	public static Object evalRefresh(DynamicObject cfg, Script script,
			Object loginInfo, Map<String, Object> extensions) {

		ConnectionWrapper cn = ConnectionManager.getConnection(cfg.getLong("id"));
		Throwable e = null;
		try {
			Map<String, Object> ctx = SessionCache.createContext(cn.getConfig(), loginInfo,
					extensions);
			ctx.put("Relogin", new ReloginFunction(cn));
			return script.eval(ctx);
		} catch (Throwable e1) {
			e = e1;
			throw e1;
		} finally {
			if (cn != null) {
				if (e != null) {
					try {
						cn.close();
					} catch (Throwable e1) {
						e.addSuppressed(e1);
					}
				} else {
					cn.close();
				}
			}
		}
	}

	/**
	 * Maps account id to connection id to cached Item.
	 */
	private static final ReadLockFreeMap<String, ReadLockFreeMap<Long, Item>> caches = new ReadLockFreeMap<String, ReadLockFreeMap<Long, Item>>();
	private static final Log log = LogFactory.getLog(TaskWorker.class);
}
