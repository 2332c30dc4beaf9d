/*
 * Wraps one connection configuration and the factory that made it. The data and transaction
 * operations here throw UnsupportedOperationException naming the concrete class and the method, so
 * subclasses override only what they support. Static helpers apply flow control and a
 * circuit-breaker check before access. They also append a description of the connection to
 * business exceptions, and each first rewrite of an exception counts as one error on the breaker
 * keyed by ConnectionManager.getKey.
 */
package kd.isc.iscb.platform.core.connector;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.Index;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.SimpleFC;
import kd.isc.iscb.util.misc.circuitbreaker.CircuitBreakerManager;
import kd.isc.iscb.util.misc.circuitbreaker.runtime.CircuitBreaker;

/**
 * 连接器连接：一个连接配置和它的工厂。数据操作默认不支持，由具体连接覆盖。
 */
public abstract class ConnectionWrapper implements AutoCloseable {

	private final ConnectionFactory factory;
	private final DynamicObject cfg;
	/**
	 * Only changed through setFree; nothing in this class reads it.
	 */
	private boolean free;

	public ConnectionWrapper(ConnectionFactory factory, DynamicObject cfg) {
		this.factory = factory;
		this.cfg = cfg;
	}

	public DynamicObject getConfig() {
		return cfg;
	}

	public ConnectionFactory getFactory() {
		return factory;
	}

	public void setFree(boolean free) {
		this.free = free;
	}

	public boolean isFree() {
		return free;
	}

	public Object get(String property) {
		return cfg.get(property);
	}

	/**
	 * Nothing to release at this level, so try-with-resources works on any wrapper.
	 */
	@Override
	public void close() {
	}

	/**
	 * 流控：按服务器（ip:port）和连接配置限速，服务器熔断时拒绝访问。
	 */
	public void ensureFluidControl() {
		// Delegates to the static form with this wrapper.
		ensureFluidControl(this);
	}

	/**
	 * A null config skips every check. Both SimpleFC visits run before the breaker check, first
	 * per server address and then per configuration id. When no breaker exists for the key, the
	 * breaker step is skipped.
	 */
	public static void ensureFluidControl(ConnectionWrapper cn) {
		DynamicObject cfg = cn.getConfig();
		if (cfg == null) {
			return;
		}
		SimpleFC.visit(D.s(cfg.get("server_ip")), D.i(cfg.get("server_port")));
		SimpleFC.visit(cfg.getLong("id"));
		CircuitBreaker breaker = CircuitBreakerManager.getBreaker(ConnectionManager.getKey(cfg));
		if (breaker != null) {
			breaker.check();
		}
	}

	/**
	 * Rewrites the exception in place and returns the same object, so callers can write throw
	 * rewriteAndReturn(e).
	 */
	protected RuntimeException rewriteAndReturn(RuntimeException e) {
		rewrite(e, cfg);
		return e;
	}

	public void rewrite(Throwable e) {
		rewrite(e, cfg);
	}

	/**
	 * A null wrapper leaves the exception untouched.
	 */
	public static void rewrite(Throwable e, ConnectionWrapper cn) {
		if (cn != null) {
			rewrite(e, cn.getConfig());
		}
	}

	/**
	 * 把连接说明加到业务异常的消息上，同一异常只加一次；这次失败也记入该服务器的熔断统计。
	 */
	public static void rewrite(Throwable e, DynamicObject cfg) {
		// Only IscBizException messages change. Any other throwable passes through and is not
		// counted by the breaker.
		if (cfg == null || !(e instanceof IscBizException)) {
			return;
		}
		IscBizException ex = (IscBizException) e;
		String remark = generateDbLinkRemark(cfg);
		String msg = ex.getMessage();
		// The contains check makes a second rewrite a no-op: the message is not extended again and
		// no second breaker error is counted. For example, "timeout" becomes "timeout", a newline,
		// then the connection remark.
		if (msg == null || !msg.contains(remark)) {
			ex.setMessage(compositeNewMessage(msg, remark));
			CircuitBreaker breaker = CircuitBreakerManager.getBreaker(ConnectionManager.getKey(cfg));
			if (breaker != null) {
				breaker.onError(0);
			}
		}
	}

	public static String generateDbLinkRemark(DynamicObject cfg) {
		return String.format(ResManager.loadKDString("（系统连接：%1$s（%2$s），连接类型：%3$s）", "ConnectionWrapper_0",
				"isc-iscb-platform-core", new Object[0]), cfg.get("name"), cfg.get("number"), cfg.get("database_type"));
	}

	public static String compositeNewMessage(String msg, String remark) {
		// A null message becomes the remark alone, with no leading newline.
		return msg == null ? remark : msg + "\n" + remark;
	}

	/**
	 * For example, a subclass that does not override executeUpdate throws with the message "<its
	 * class name>.executeUpdate".
	 */
	private UnsupportedOperationException unsupported(String op) {
		return new UnsupportedOperationException(getClass().getName() + "." + op);
	}

	/**
	 * The defaults report no counting and no transactions. This matches commit, rollback and
	 * setAutoCommit, which all throw here.
	 */
	public boolean supportsExecuteCount() {
		return false;
	}

	public boolean supportsTransaction() {
		return false;
	}

	public ObjectReader<DataRow> executeQuery(String sql, List<Object> values, List<Integer> types) {
		throw unsupported("executeQuery");
	}

	public Pair<ResultSet, Statement> executeQuery2(String sql, List<Object> values, List<Integer> types) {
		throw unsupported("executeQuery2");
	}

	public int executeUpdate(String sql, List<Object> values, List<Integer> types) {
		throw unsupported("executeUpdate");
	}

	public int[] executeBatch(String sql, List<List<Object>> batch, List<Integer> types) {
		throw unsupported("executeBatch");
	}

	public long executeCount(String sql, List<Object> values, List<Integer> types) {
		throw unsupported("executeCount");
	}

	public List<Map<String, Object>> getProperties(String sql) {
		throw unsupported("getProperties");
	}

	public Table getTable(String tableName) {
		throw unsupported("getTable");
	}

	public Map<String, Index> getIndexInfo(String tableName) {
		throw unsupported("getIndexInfo");
	}

	public Map<String, Object> getTableInfo(String tableName) {
		throw unsupported("getTableInfo");
	}

	public char getQuot() {
		throw unsupported("getQuot");
	}

	public String topSQL(String sql, int limit) {
		throw unsupported("topSQL");
	}

	public void classify(Table table, List<Map<String, Object>> rows, List<Column> judgeFields,
			List<Map<String, Object>> forInsert, List<Map<String, Object>> forUpdate) {
		throw unsupported("classify");
	}

	public void commit() {
		throw unsupported("commit");
	}

	public void rollback() {
		throw unsupported("rollback");
	}

	public void setAutoCommit(boolean autoCommit) {
		throw unsupported("setAutoCommit");
	}

	/**
	 * Reports true even though setAutoCommit throws, so by default callers see a connection that
	 * commits each statement.
	 */
	public boolean getAutoCommit() {
		return true;
	}
}
