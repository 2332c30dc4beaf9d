/*
 * Hands out connection wrappers for configured data-source links and passes metadata, query and
 * test calls to each wrapper's factory. getConnection loads the link config and checks a per-link
 * license unless the current thread holds a true resource-license flag. It then registers TPS
 * limits and a circuit breaker keyed by server ip:port, and asks the factory for the database type
 * to build the wrapper. Table schemas are memoized in a process-local cache keyed by table, link
 * id and tenant account. The thread-local flag stack must be pushed and popped in pairs, as test
 * does around its connection.
 */
package kd.isc.iscb.platform.core.connector;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.cache.data.CircuitBreakerRuleConfig;
import kd.isc.iscb.platform.core.cache.data.ConnectionConfig;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.platform.core.license.n.ConnectionInfo;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Index;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Logger;
import kd.isc.iscb.util.misc.SimpleFC;
import kd.isc.iscb.util.misc.circuitbreaker.CircuitBreakerManager;
import kd.isc.iscb.util.misc.circuitbreaker.runtime.CircuitBreaker;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 连接管理器。客户端的连接都到这里拿
 *
 */
@SdkDeprecated
public class ConnectionManager {
	/**
	 * Process-local schema cache with a six-minute timeout and a max memory size of 128, filled
	 * lazily by getTable and emptied only by clearTableCache.
	 */
	private final static LocalMemoryCache cache;
	private static Log log;

	static {
		CacheConfigInfo info = new CacheConfigInfo();
		info.setTimeout(6 * 60 * 1000); // TTL
		info.setMaxMemSize(128);
		CacheFactory commonCacheFactory = CacheFactory.getCommonCacheFactory();
		cache = commonCacheFactory.$getOrCreateLocalMemoryCache("ISC_TABLE_SCHEMA", "bd", info);

		// 底层数据库工具的错误日志以警告级别输出到本类日志
		log = LogFactory.getLog(ConnectionManager.class);
		DbUtil.setLogger(new Logger(){
			@Override
			public void error(String message, Throwable e) {
				log.warn(message, e);
			}
		});
	}

	/**
	 * Only checks that the "dblink" field is set; the error message is filled with the data
	 * source's name and number.
	 */
	public static void checkConnection(DynamicObject dataSource) {
		if (dataSource.get("dblink") == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("数据源“%1$s”（%2$s）没有配置连接，请前往“数据源管理”列表选择系统连接。",
					"ConnectionManager_4", "isc-iscb-platform-core", new Object[0]), dataSource.get("name"), dataSource.get("number")));
		}
	}

	public static ConnectionWrapper getConnection(long dbLink) {
		// A zero link id is rejected before any config lookup or license check.
		if(D.l(dbLink) == 0){
			throw new IllegalArgumentException(ResManager.loadKDString("数据源管理的系统连接为空，请前往连接管理-数据源管理，修改数据源选择系统连接。","ConnectionManager_2",
					"isc-iscb-platform-core", new Object[0]));
		}

		DynamicObject cfg = ConnectionConfig.getConfig(dbLink);
		String name = cfg.getString("name");
		String number = cfg.getString("number");
		String type = cfg.getString("database_type");

		// Stays true when the license check is bypassed by the thread flag; otherwise a license SN
		// of zero or less marks the connection free, e.g. SN 0 gives free, SN 5 gives not free.
		boolean isFree = true;
		if (!hasResLicense()) {
			ConnectionInfo cn = IscLicenseUtil.getLicense(dbLink, name, number, type);
			if (!cn.isValid()) {
				IscLicenseUtil.printTenantLicenseInfo();
				IscBizException e = ConnectorError.SYS_LICENSE_NOT_READY.create(name, number);
				// The empty stack trace leaves only the message on the license error.
				e.setStackTrace(new StackTraceElement[0]);
				throw e;
			}
			isFree = cn.getLicenseSN() <= 0;
		}

		try {
			ConnectionFactory factory = DatabaseType.get(type);

			// Throttling and the breaker are set up before create so they already apply to the new
			// connection, and they are re-read on every call, so config edits take effect on the
			// next getConnection.
			setMaxTPS(cfg);
			setCircuitBreakFeature(cfg);

			ConnectionWrapper cn = factory.create(cfg);
			cn.setFree(isFree);
			return cn;
		} catch (IscBizException e) {
			// A business exception from the factory is passed to rewrite with the config, then
			// rethrown as the same object.
			ConnectionWrapper.rewrite(e, cfg);
			throw e;// 原样抛出
		} catch (Exception e) {
			// For link 42 the marker is "[ID=42,Type=isc_database_link]"; a message containing it
			// means the link record itself was not found, reported as an IllegalArgumentException
			// instead of a connection failure.
			String pattern = "[ID=" + dbLink + ",Type=isc_database_link]";
			if (e.getMessage() != null && e.getMessage().contains(pattern)) {
				throw new IllegalArgumentException(ResManager.loadKDString("数据源的连接配置不存在，请检查数据源。","ConnectionManager_3",
						"isc-iscb-platform-core", new Object[0]), e);
			}
			IscBizException err = ConnectorError.CONNECTION_FAILURE.create(e, name, number, e.getMessage());
			ConnectionWrapper.rewrite(err, cfg);
			throw err;
		}
	}

	private static void setMaxTPS(DynamicObject cfg) {
		// A max_tps of zero or less leaves any earlier limits in place; a positive value is
		// registered twice, once by server address and once by link id.
		int maxTPS = D.i(cfg.get("max_tps"));
		if (maxTPS > 0) {
			String ip = D.s(cfg.get("server_ip"));
			int port = D.i(cfg.get("server_port"));
			SimpleFC.setMaxTPS(ip, port, maxTPS);
			SimpleFC.setMaxTPS(cfg.getLong("id"), maxTPS);
		}
	}

	/**
	 * A breaker is created only when none exists for the key, so a later rule change does not
	 * replace it; a rule id of zero or less removes it. Links sharing one ip:port share one
	 * breaker.
	 */
	private static void setCircuitBreakFeature(DynamicObject cfg) {
		String key = getKey(cfg);
		long breakRuleId = D.l(cfg.get("circuit_break_rule_id"));
		if (breakRuleId > 0) {
			CircuitBreaker breaker = CircuitBreakerManager.getBreaker(key);
			if (breaker == null) {
				CircuitBreakerManager.initBreaker(key, getDesc(cfg), CircuitBreakerRuleConfig.get(breakRuleId).getCircuitBreakerRule());
			}
		} else {
			CircuitBreaker breaker = CircuitBreakerManager.getBreaker(key);
			if (breaker != null) {
				CircuitBreakerManager.removeBreaker(key);
			}
		}
	}

	public static String getKey(DynamicObject cfg) {
		String ip = D.s(cfg.get("server_ip"));
		int port = D.i(cfg.get("server_port"));
		return ip + ":" + port;
	}

	private static String getDesc(DynamicObject cfg) {
		return cfg.getString("number");
	}

	/**
	 * For table "T_USER", link id 7 and account "100" the key is "T_USER.7@100"; a wrapper without
	 * config uses "null" as id. The lookup and put are separate steps, so concurrent misses may
	 * each load the table and the last put wins.
	 */
	public static Table getTable(ConnectionWrapper cn, String table_name) {
		DynamicObject cfg = cn.getConfig();
		Object id = cfg == null ? "null" : cfg.get("id");
		String key = table_name + "." + id + '@' + RequestContext.get().getAccountId();
		Table table = (Table) cache.get(key);
		if (table == null) {
			table = cn.getTable(table_name);
			cache.put(key, table);
		}
		return table;
	}

	public static void clearTableCache() {
		cache.clear();
	}

	public static Map<String, Index> GetIndexInfo(ConnectionWrapper cn, String table_name) {
		return cn.getIndexInfo(table_name);
	}

	public static Map<String, MetaType> getMetaList(ConnectionWrapper cn) {
		ConnectionFactory factory = cn.getFactory();
		return factory.getMetaList(cn);
	}

	public static Map<String, Object> getEnum(ConnectionWrapper cn, String name) {
		ConnectionFactory factory = cn.getFactory();
		return factory.getEnumInfo(cn, name);
	}

	/**
	 * 按指定字段查询实体数据，不带过滤条件和排序
	 */
	public static ObjectReader<Map<String, Object>> query(ConnectionWrapper cn, String entity, String... fields) {
		// Each field maps to 1 as a presence marker; repeated names collapse to one entry.
		Map<String, Object> requires = new HashMap<String, Object>(fields.length);
		for (String field : fields) {
			requires.put(field, 1);
		}
		ConnectionFactory factory = cn.getFactory();
		return factory.query(cn, entity, requires, Collections.<Map<String, Object>> emptyList(),
				Collections.<Map<String, String>> emptyList());
	}

	public static ObjectReader<Map<String, Object>> query(ConnectionWrapper cn, String entity,
			Map<String, Object> requires, List<Map<String, Object>> filter, List<Map<String, String>> orderBy) {
		ConnectionFactory factory = cn.getFactory();
		return factory.query(cn, entity, requires, filter, orderBy);
	}

	public static List<Map<String, Object>> getEntity(ConnectionWrapper cn, String name) {
		ConnectionFactory factory = cn.getFactory();
		return factory.getEntityInfo(cn, name);
	}

	public static List<Map<String, Object>> getEntity(ConnectionWrapper cn, String name, Map<String, Object> params) {
		ConnectionFactory factory = cn.getFactory();
		// Factories that do not accept params fall back to the plain lookup and params are
		// ignored.
		if (factory.getEntityInfoWithParams())
			return factory.getEntityInfoWithParams(cn, name, params);
		else
			return factory.getEntityInfo(cn, name);
	}

	public static List<Map<String, Object>> getEventSrc(ConnectionWrapper cn, String name) {
		ConnectionFactory factory = cn.getFactory();
		return factory.getEventSrcInfo(cn, name);
	}

	public static Map<String, Object> getTableInfo(ConnectionWrapper cn, String name) {
		return cn.getTableInfo(name);
	}

	public static Map<String, Object> getService(ConnectionWrapper cn, String service_name) {
		ConnectionFactory factory = cn.getFactory();
		return factory.getServiceInfo(cn, service_name);
	}

	public static List<Map<String, Object>> getServiceX(ConnectionWrapper cn, String service_name) {
		ConnectionFactory factory = cn.getFactory();
		return factory.getServiceInfoX(cn, service_name);
	}

	/**
	 * Pushes true so getConnection skips the license check during the test; the finally blocks
	 * close the connection and pop the flag even when the test throws.
	 */
	public static void test(long dbLink) {

		pushResLicense(true);
		try {
			ConnectionWrapper cn = getConnection(dbLink);
			try {
				ConnectionFactory factory = cn.getFactory();
				factory.test(cn);
			} finally {
				cn.close();
			}
		} finally {
			popResLicense();
		}
	}

	/**
	 * Per-thread stack of license flags; hasResLicense is true if any entry is true, so a nested
	 * false does not cancel an outer true.
	 */
	private static final ThreadLocal<LinkedList<Boolean>> resLicense = new ThreadLocal<LinkedList<Boolean>>();

	public static boolean hasResLicense() {
		LinkedList<Boolean> stack = resLicense.get();
		if (stack == null) {
			return false;
		}
		for (Boolean b : stack) {
			if (b) {
				return true;
			}
		}
		return false;
	}

	public static void pushResLicense(boolean valid) {
		LinkedList<Boolean> stack = resLicense.get();
		if (stack == null) {
			stack = new LinkedList<Boolean>();
			resLicense.set(stack);
		}
		stack.push(valid);
	}

	/**
	 * With no stack this is a no-op; the thread-local is removed once empty so reused threads keep
	 * no list.
	 */
	public static void popResLicense() {
		LinkedList<Boolean> stack = resLicense.get();
		if (stack != null) {
			stack.pop();
			if (stack.isEmpty()) {
				resLicense.remove();
			}
		}
	}

}
