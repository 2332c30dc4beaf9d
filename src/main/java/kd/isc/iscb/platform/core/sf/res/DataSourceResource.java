/*
 * Resolves a data-source alias to a connection through its db link, with an optional per-thread
 * map that shares connections. createConnectionPool starts sharing on the current thread, eval
 * reuses or opens connections, and disposeConnectionPool closes them all. createConnectionPool
 * must be called before eval for any sharing to happen.
 */
package kd.isc.iscb.platform.core.sf.res;

import java.util.HashMap;
import java.util.Map;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.cache.data.DataSource;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.parser.ResourceCategory;
import kd.isc.iscb.util.db.DbUtil;

/**
 * 数据源：在脚本中按别名引用时为其连接。流程作业运行期间，同一数据源的连接在本线程内复用，作业结束时统一关闭。
 */
public class DataSourceResource extends Resource {
	private static final ThreadLocal<Map<Long, ConnectionWrapper>> POOL = new ThreadLocal<Map<Long, ConnectionWrapper>>();

	public DataSourceResource(ResourceCategory category, long id, String name, String title) {
		super(category, id, name, title);
	}

	/**
	 * 本线程开始复用连接
	 */
	public static void createConnectionPool() {
		POOL.set(new HashMap<Long, ConnectionWrapper>());
	}

	/**
	 * 关闭本线程复用的连接
	 */
	public static void disposeConnectionPool() {
		Map<Long, ConnectionWrapper> pool = POOL.get();
		// The map is removed before closing, so later eval calls on this thread go back to
		// unshared connections.
		POOL.remove();
		if (pool != null) {
			for (ConnectionWrapper cn : pool.values()) {
				DbUtil.close(cn);
			}
		}
	}

	/**
	 * 数据源的连接：有连接池时取池中的（没有则打开并放入），否则打开新连接，由使用者关闭
	 */
	@Override
	public ConnectionWrapper eval(ScriptContext ctx) {
		long dbLink = DataSource.get(getId()).getDbLink();
		Map<Long, ConnectionWrapper> pool = POOL.get();
		if (pool == null) {
			return ConnectionManager.getConnection(dbLink);
		}
		// The map is keyed by db link, not resource id, so two data sources on the same link share
		// one connection.
		ConnectionWrapper cn = pool.get(dbLink);
		if (cn == null) {
			cn = ConnectionManager.getConnection(dbLink);
			pool.put(dbLink, cn);
		}
		return cn;
	}
}
