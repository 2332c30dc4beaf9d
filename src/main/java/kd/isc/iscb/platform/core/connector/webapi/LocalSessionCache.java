/*
 * Singleton that exposes the static, per-account SessionCache through ISessionCache, so that
 * SessionUtil can pick either it or the global cache from the connection config.
 */
package kd.isc.iscb.platform.core.connector.webapi;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.script.Script;

public class LocalSessionCache implements ISessionCache {
	
	/**
	 * Private, so INSTANCE is the only instance.
	 */
	private LocalSessionCache() {
		
	}
	public static final LocalSessionCache INSTANCE = new LocalSessionCache();

	@Override
	public void clearCache() {
		SessionCache.clearCache();
	}

	@Override
	public void removeLoginInfo(DynamicObject cfg) {
		SessionCache.removeLoginInfo(cfg);
	}

	@Override
	public Object getLoginInfo(DynamicObject cfg, Script loginScript,
			Map<String, Object> extensions) {
		return SessionCache.getLoginInfo(cfg, loginScript, extensions);
	}
}
