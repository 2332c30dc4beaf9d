/*
 * Gives the SFTP proxy its remote endpoint details from the configuration: the request URL, the
 * version read from a separate version URL through ConnectorVersion, and a key built from the
 * config and its user information. All three come from the db_proxy Util helpers.
 */
package kd.isc.iscb.platform.core.connector.sftp_proxy;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.AbstractRemoteContextProxy;
import kd.isc.iscb.platform.core.connector.ConnectorVersion;
import kd.isc.iscb.platform.core.connector.db_proxy.Util;

class SftpProxyContext extends AbstractRemoteContextProxy {

    public SftpProxyContext(DynamicObject cfg) {
        super(cfg);
    }

    @Override
    public String getRemoteURL() {
        return Util.generateURL(cfg);
    }

    @Override
    public double getVersion() {
        String url = Util.generateVersionURL(cfg);
        return ConnectorVersion.get(url);
    }

	@Override
	public String getKey() {
		DynamicObject user = Util.getUserInfo(cfg, false);
        return Util.generateDbKey(cfg, user);
	}
}
