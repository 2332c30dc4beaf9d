/*
 * Wraps one isc_database_link connection record, cached through CacheableObjectManager, together
 * with a per-instance map of extra properties. On creation, non-empty new password and new app
 * secret values are copied into the fields read as password and app secret, so the cached record
 * holds the newer credentials. Static accessors return the record by id or number. getConfig also
 * wraps load failures and checks the account through ConnectorUtil.
 */
package kd.isc.iscb.platform.core.cache.data;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.cache.CacheableObjectFactory;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.mem.ObjectSizeIgnored;

public class ConnectionConfig implements ObjectSizeIgnored {

	private static final String FIELD_APPSECRET_NEW = "appsecret_new";
	private static final String FIELD_APPSECRET = "appsecret";
	private static final String FIELD_NEWKEY = "newpwd";
	private static final String FIELD_OLDKEY = "password";
	//连接配置
	private DynamicObject cfg;
	//缓存器，可以用来添加属性值
	private Map<String, Object> cache = new ConcurrentHashMap<String, Object>(12);

	private ConnectionConfig(DynamicObject cfg) {
		// Both syncs modify the passed record itself, which is the object cached and later
		// returned by getConfig and getByNumber.
		syncNewPassword(cfg);
		syncNewAppsecret(cfg);
		this.cfg = cfg;
	}

	private void syncNewAppsecret(DynamicObject cfg){
		String appsecretNew = cfg.getString(FIELD_APPSECRET_NEW);
		if(!isEmptyPassword(appsecretNew)){
			cfg.set(FIELD_APPSECRET, appsecretNew);
		}
	}

	private void syncNewPassword(DynamicObject cfg){
		String newpwd = cfg.getString(FIELD_NEWKEY);
		if(!isEmptyPassword(newpwd)){
			cfg.set(FIELD_OLDKEY, newpwd);
		}
	}

	/**
	 * Properties last only as long as this cached instance, so they are lost whenever the manager
	 * cache is cleared.
	 */
	public void setProperty(String property, Object value) {
		cache.put(property, value);
	}

	public Object getProperty(String property) {
		return cache.get(property);
	}

	public static ConnectionConfig getConnectionConfig(long dbLink){
		return CacheableObjectManager.get(ConnectionConfig.class, dbLink);
	}

	/**
	 * Only null, the empty string and strings of one to three spaces count as empty; four spaces
	 * or any other whitespace count as a real value.
	 */
	public static boolean isEmptyPassword(String s) {
		if (s == null) {
			return true;
		} else if ("".equals(s)) {
			return true;
		} else if (" ".equals(s)) {
			return true;
		} else if ("  ".equals(s)) {
			return true;
		} else if ("   ".equals(s)) {
			return true;
		}
		return false;
	}

	public static DynamicObject getConfig(long dbLink) {
		ConnectionConfig info;
		try {
			info = CacheableObjectManager.get(ConnectionConfig.class, dbLink);
		}catch(Exception e){
			throw new IscBizException(String.format(ResManager.loadKDString("操作失败，请检查您的数据源是否配置正确。错误原因：%s", "ConnectionConfig_1", "isc-iscb-platform-core"), e.getMessage()), e);
		}
		ConnectorUtil.checkAccountId(info.cfg);
		return info.cfg;
	}

	public static DynamicObject getByNumber(String number) {
		ConnectionConfig info = CacheableObjectManager.getByNumber(ConnectionConfig.class, number);
		if (info == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("连接编码[%s]不存在。", "ConnectionConfig_2", "isc-iscb-platform-core"), number));
		}
		return info.cfg;
	}

	static {
		CacheableObjectManager.registerFactory(new CacheableObjectFactory<ConnectionConfig>() {

			@Override
			public String entityType() {
				return "isc_database_link";
			}

			@Override
			public ConnectionConfig create(DynamicObject cfg) {
				return new ConnectionConfig(cfg);
			}

			@Override
			public Class<ConnectionConfig> target() {
				return ConnectionConfig.class;
			}
		});
	}
}
