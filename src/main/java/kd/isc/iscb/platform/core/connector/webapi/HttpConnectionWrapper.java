/*
 * Lets scripts read connection properties by name: `$website`, `Relogin` and `$session` are
 * computed here. Any other name that is a field of the config entity is read through the base
 * wrapper, and every remaining name is looked up in extra parameters parsed from the config's
 * `attr_e1` JSON. `$session` goes through SessionUtil, so the login script runs only when the
 * chosen cache holds no entry for this connection.
 */
package kd.isc.iscb.platform.core.connector.webapi;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

public class HttpConnectionWrapper extends ConnectionWrapper {

    private static final Log LOG = LogFactory.getLog(HttpConnectionWrapper.class);

	private Map<String, Object> attr_e1 = new HashMap<String, Object>();

	public HttpConnectionWrapper(WebApiConnectionFactory factory,
			DynamicObject cfg) {
		super(factory, cfg);
		try {
			// Only custom-page connectors parse `attr_e1`; all others keep the empty map, so
			// unknown property names read as null.
			if ("@#is_custom_page".equals(D.s(getConfig().get("attr5")))) {
				String attr_e1 = getConfig().getString("attr_e1");
				Object json = Json.toObject(attr_e1);
				if (json instanceof Map) {
					this.attr_e1 = (Map<String, Object>) json;
				}
			}
		} catch (Throwable e) {
			// A parse failure resets to an empty map and only logs, so construction still
			// succeeds.
			this.attr_e1 = new HashMap<String, Object>();
			LOG.warn("初始化attr_e1失败："+getConfig().getString("attr_e1"), e);
		}
	}

	public Object get(String property) {
		if ("$website".equals(property)) {
			DynamicObject cfg = getConfig();
			// Unlike SessionCache.getWebsite, the port is used as stored here, with no 80/443
			// default.
			return cfg.get("http_protocal") + "://" + cfg.get("server_ip")
					+ ":" + cfg.get("server_port");
		} else if ("Relogin".equals(property)) {
			return new ReloginFunction(this);
		} else if ("$session".equals(property)) {
			return this.getSession();
		} else {
			DynamicObject cfg = getConfig();
			// Real config fields take precedence over `attr_e1` keys of the same name.
			if (cfg.getDataEntityType().getProperties().containsKey(property)) {
				return super.get(property);
			} else {
				return this.attr_e1.get(property);
			}
		}
	}

	private Object getSession() {
		try {
			WebApiConnectionFactory fac = (WebApiConnectionFactory) this
					.getFactory();
			Object session = SessionUtil.getLoginInfo(this.getConfig(),
					fac.getLoginScript(), fac.getExtensions());
			return session;
		} catch (RuntimeException e) {
			throw rewriteAndReturn(e);
		}
	}
}
