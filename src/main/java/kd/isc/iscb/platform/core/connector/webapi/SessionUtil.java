/*
 * Chooses the session cache for a connection config: `token_cache_strategy` equal to "DCS" selects
 * the global cache, and any other value selects the local per-account cache. Removal clears both
 * caches, so the entry is dropped whichever cache holds it.
 */
package kd.isc.iscb.platform.core.connector.webapi;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.webapi.globalsession.GlobalSessionCache;
import kd.isc.iscb.util.script.Script;

public class SessionUtil {

	/**
	 * Clears only the global cache; local sessions are left untouched.
	 */
	public static void clearGlobalCache() {
		GlobalSessionCache.INSTANCE.clearCache();
	}

	public static void removeLoginInfo(DynamicObject cfg) {
		LocalSessionCache.INSTANCE.removeLoginInfo(cfg);
		GlobalSessionCache.INSTANCE.removeLoginInfo(cfg);
	}

	public static Object getLoginInfo(DynamicObject cfg, Script loginScript,
			Map<String, Object> extensions) {
		return getSessionCache(cfg).getLoginInfo(cfg, loginScript, extensions);
	}

	private static boolean useGlobalSession(DynamicObject cfg) {
		return "DCS".equals(cfg.get("token_cache_strategy"));
	}

	private static ISessionCache getSessionCache(DynamicObject cfg) {
		if (useGlobalSession(cfg)) {
			return GlobalSessionCache.INSTANCE;
		} else {
			return LocalSessionCache.INSTANCE;
		}
	}
}
