/*
 * Contract for a session cache keyed by connection config: fetch or create login info, drop one
 * entry, or clear everything.
 */
package kd.isc.iscb.platform.core.connector.webapi;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.script.Script;

public interface ISessionCache {
	Object getLoginInfo(DynamicObject cfg, Script loginScript, Map<String, Object> extensions);
	
	void clearCache();
	
	void removeLoginInfo(DynamicObject cfg);
}
