/*
 * Reads the values a multidimensional connection needs from the connection configuration;
 * OlapConnectionPool builds one for every new connection it opens.
 */
package kd.isc.iscb.platform.core.connector.olap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.dt.D;

/**
 * 多维数据库连接参数：服务地址、驱动（Provider）、用户和密码都取自连接配置。
 */
class OlapContext {

	private final DynamicObject cfg;

	OlapContext(DynamicObject cfg) {
		this.cfg = cfg;
	}

	public String getRemoteURL() {
		String protocol = D.s(cfg.get("http_protocal"));
		return (protocol == null ? "http" : protocol) + "://" + D.s(cfg.get("server_ip")) + ":" + D.s(cfg.get("server_port"));
	}

	/**
	 * 驱动名称配置在attr5中，未配置时为olap。
	 */
	public String getProvider() {
		String provider = D.s(cfg.get("attr5"));
		return provider == null ? "olap" : provider;
	}

	public String getUser() {
		return D.s(cfg.get("user"));
	}

	public String getPwd() {
		return D.s(cfg.get("password"));
	}
}
