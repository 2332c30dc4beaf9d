/*
 * Caches one factory per connection type per account in a two-level map. On a miss, lookup loads
 * the isc_connection_type row, instantiates its factory_class by reflection and, for an extensible
 * factory, binds its script tags. get turns a missing factory into an IllegalArgumentException,
 * while find turns a creation failure into null. resetEnvironment drops an account's cache so the
 * next lookup rebuilds from the current row.
 */
package kd.isc.iscb.platform.core.factory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.ExtensibleConnectionFactory;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 连接类型（isc_connection_type）到工厂对象的登记处：按账套缓存，工厂类取自类型的factory_class，
 * 可扩展工厂再绑定类型上配置的脚本。
 */
public final class FactoryManager {

	private static final String ENTITY = "isc_connection_type";
	/**
	 * The fields loaded for a type; newFactory and getForm read only these.
	 */
	private static final String FIELDS = "number,factory_class,config_form,login_script_tag,refresh_script_tag,invoke_script_tag,test_script_tag,script_extension_tag";

	private static final Log logger = LogFactory.getLog(FactoryManager.class);

	/**
	 * Maps account id to a map from type number to factory instance.
	 */
	private static final Map<String, Map<String, Object>> factories = new ConcurrentHashMap<String, Map<String, Object>>();

	public static Object get(String type) {
		// A creation failure in newFactory propagates from here as an IscBizException. Only a
		// missing type row, or one whose factory_class D.s maps to null, reaches the null check.
		Object factory = lookup(type, RequestContext.get().getAccountId());
		if (factory == null) {
			throw new IllegalArgumentException(String.format(ResManager.loadKDString("连接类型（%s）不存在或没有配置工厂类。", "FactoryManager_0",
					"isc-iscb-platform-core", new Object[0]), type));
		}
		return factory;
	}

	/**
	 * 与get不同，工厂类无法创建时也返回null（只记录日志）。
	 */
	public static Object find(String type, String account) {
		try {
			return lookup(type, account);
		} catch (IscBizException e) {
			logger.warn("连接类型" + type + "的工厂类无法创建", e);
			return null;
		}
	}

	private static Object lookup(String type, String account) {
		Map<String, Object> map = factories.get(account);
		if (map == null) {
			map = new ConcurrentHashMap<String, Object>();
			factories.put(account, map);
		}
		// A type without a row or without a factory class is not cached. Every call for it queries
		// the database again until the type is configured.
		Object factory = map.get(type);
		if (factory == null) {
			DynamicObject obj = loadType(type);
			if (obj == null || D.s(obj.get("factory_class")) == null) {
				return null;
			}
			// Once cached, the factory keeps its configuration until resetEnvironment clears the
			// account.
			factory = newFactory(obj);
			map.put(type, factory);
		}
		return factory;
	}

	private static DynamicObject loadType(String type) {
		return BusinessDataServiceHelper.loadSingle(ENTITY, FIELDS, new QFilter[] { new QFilter("number", "=", type) });
	}

	private static Object newFactory(DynamicObject obj) {
		// The class needs an accessible no-argument constructor. Any reflective or binding failure
		// becomes an IscBizException naming the type and the class.
		String className = obj.getString("factory_class").trim();
		try {
			Object factory = Class.forName(className).getDeclaredConstructor().newInstance();
			// The five tags are passed in the order login, refresh, invoke, test, extension, which
			// must match bindScript's parameter order.
			if (factory instanceof ExtensibleConnectionFactory) {
				((ExtensibleConnectionFactory) factory).bindScript(obj.getString("login_script_tag"),
						obj.getString("refresh_script_tag"), obj.getString("invoke_script_tag"),
						obj.getString("test_script_tag"), obj.getString("script_extension_tag"));
			}
			return factory;
		} catch (Exception e) {
			throw new IscBizException(String.format(ResManager.loadKDString("连接类型（%1$s）的工厂类（%2$s）无法创建：%3$s", "FactoryManager_1",
					"isc-iscb-platform-core", new Object[0]), obj.get("number"), className, e.getMessage()), e);
		}
	}

	/**
	 * Reads the row afresh on each call and never touches the factory cache. Returns null for an
	 * unknown type.
	 */
	public static String getForm(String type) {
		DynamicObject obj = loadType(type);
		return obj == null ? null : obj.getString("config_form");
	}

	/**
	 * 清除当前账套已创建的工厂，下次使用时按连接类型的最新配置重建。
	 */
	public static void resetEnvironment() {
		factories.remove(RequestContext.get().getAccountId());
	}

	public static void resetEnvironmentForMQ(String tenant, String account) {
		// The context is restored first because resetEnvironment takes the account from the
		// current RequestContext. Without it, a message-queue thread would clear whatever account
		// its existing context holds.
		RequestContext ctx = ContextUtil.createRequestContext(account, tenant);
		RequestContextCreator.restoreForMQ(ctx);
		resetEnvironment();
	}
}
