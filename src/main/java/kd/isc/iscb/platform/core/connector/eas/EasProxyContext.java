/*
 * Remote proxy context for an EAS server. The URL, the version and the key are all derived by Util
 * from the inherited cfg record, and the key also uses the proxy user read from that record.
 */
package kd.isc.iscb.platform.core.connector.eas;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.AbstractRemoteContextProxy;
import kd.isc.iscb.platform.core.connector.ConnectorVersion;

/**
 * EAS服务器上代理程序的访问上下文。
 */
class EasProxyContext extends AbstractRemoteContextProxy {

	EasProxyContext(DynamicObject cfg) {
		super(cfg);
	}

	@Override
	public String getRemoteURL() {
		return Util.generateURL(cfg);
	}

	@Override
	public double getVersion() {
		// Each call asks ConnectorVersion again with the version URL, and this class keeps no
		// value between calls.
		return ConnectorVersion.get(Util.generateVersionURL(cfg));
	}

	@Override
	public String getKey() {
		return Util.generateEasKey(cfg, Util.getProxyUser(cfg));
	}
}
