/*
 * Adapts a driver-supplied JDBC Connection to both the ConnectionWrapper contract and
 * java.sql.Connection. The DbUtil-based execute methods call ensureFluidControl first. Each one
 * records its SQL and a connection description in SqlLogItem, and passes runtime failures through
 * rewriteAndReturn before rethrowing. Metadata, quoting, row-limiting and classification calls go
 * to the JdbcConnectionFactory, which receives this wrapper. Statements handed out through the
 * JDBC interface are reflection proxies that pass their failures to rewrite, and plain and
 * prepared statements are further wrapped in IscStatement or IscPreparedStatement. Transaction
 * methods ask the factory's supportsTransaction on every call, and close() releases the driver
 * connection and drops the reference.
 */
package kd.isc.iscb.platform.core.connector;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.UndeclaredThrowableException;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.Executor;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.jdbc.proxy.IscPreparedStatement;
import kd.isc.iscb.platform.core.connector.jdbc.proxy.IscStatement;
import kd.isc.iscb.platform.core.connector.trace.SqlLogItem;
import kd.isc.iscb.platform.core.dc.e.p.ViewUtil;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Index;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.err.DatabaseError;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.ReflectionUtil;

public class JdbcConnectionWrapper extends ConnectionWrapper implements java.sql.Connection {
	/**
	 * Driver connection that every JDBC and DbUtil call runs against; set by the constructors and
	 * set to null by close().
	 */
	private Connection impl;
	/**
	 * Value reported by supportsExecuteCount; it stays true unless the four-argument constructor
	 * passes false.
	 */
	private boolean supportsReaderCount = true;

	public JdbcConnectionWrapper(Connection impl, JdbcConnectionFactory factory, DynamicObject cfg) {
		super(factory, cfg);
		this.impl = impl;
	}

	public JdbcConnectionWrapper(Connection impl, JdbcConnectionFactory factory, DynamicObject cfg,
			boolean supportsReaderCount) {
		super(factory, cfg);
		this.impl = impl;
		this.supportsReaderCount = supportsReaderCount;
	}

	/**
	 * Builds the text logged with each SQL record. For name "Orders" and number "ORD01" it yields
	 * "conn_type : <type>\r\nconn_desc : Orders(ORD01)\r\n". When name and number are equal,
	 * including both null, only the name is written. With no config the result is just "\r\n".
	 */
	private String getConnDesc() {
		StringBuilder sb = new StringBuilder();
		DynamicObject cfg = getConfig();
		if (cfg != null) {
			String type = D.s(cfg.get("database_type"));
			sb.append("conn_type : ").append(type).append("\r\n");

			String linkName = D.s(cfg.get("name"));
			String linkNumber = D.s(cfg.get("number"));
			sb.append("conn_desc : ");
			if (!Objects.equals(linkName, linkNumber)) {
				sb.append(linkName).append('(').append(linkNumber).append(')');
			} else {
				sb.append(linkName);
			}

		}

		sb.append("\r\n");

		return sb.toString();
	}

	@Override
	public boolean supportsExecuteCount() {
		return supportsReaderCount;
	}

	public JdbcConnectionFactory getJdbcConnectionFactory() {
		return (JdbcConnectionFactory) getFactory();
	}

	@Override
	public void close() {
		// The reference is cleared after closing, so isClosed reports true from then on.
		ConnectorUtil.close(impl);
		impl = null;
	}

	@Override
	public boolean supportsTransaction() {
		try {
			return getJdbcConnectionFactory().supportsTransaction();
		} catch (RuntimeException e) {
			throw rewriteAndReturn(e);
		}
	}

	@Override
	public Pair<ResultSet, Statement> executeQuery2(String sql, List<Object> values, List<Integer> types) {
		// All five DbUtil-based methods share this shape: fluid control is checked before the log
		// record starts, the record is ended on success, and it is ended with the exception on a
		// RuntimeException.
		ensureFluidControl();
		SqlLogItem sqlLogItem = SqlLogItem.startRecord(getConnDesc(),sql);
		try {
			// Both query methods pass the same 300 as the last argument to DbUtil; the update and
			// batch calls pass none.
			Pair<ResultSet, Statement> p = DbUtil.executeQuery2(impl, sql, values, types, 300);
			SqlLogItem.endRecord(sqlLogItem);
			return p;
		}catch (RuntimeException e){
			SqlLogItem.endRecord(sqlLogItem,e);
			throw rewriteAndReturn(e);
		}
	}

	@Override
	public ObjectReader<DataRow> executeQuery(String sql, List<Object> values, List<Integer> types) {
		ensureFluidControl();
		SqlLogItem sqlLogItem = SqlLogItem.startRecord(getConnDesc(),sql);
		try {
			ObjectReader<DataRow> reader = DbUtil.executeQuery(impl, sql, values, types, 300);
			SqlLogItem.endRecord(sqlLogItem);
			return reader;
		}catch (RuntimeException e){
			SqlLogItem.endRecord(sqlLogItem,e);
			throw rewriteAndReturn(e);
		}
	}

	@Override
	public int executeUpdate(String sql, List<Object> values, List<Integer> types) {
		ensureFluidControl();
		SqlLogItem sqlLogItem = SqlLogItem.startRecord(getConnDesc(),sql);
		try {
			int i = DbUtil.executeUpdate(impl, sql, values, types);
			SqlLogItem.endRecord(sqlLogItem);
			return i;
		}catch (RuntimeException e){
			SqlLogItem.endRecord(sqlLogItem,e);
			throw rewriteAndReturn(e);
		}
	}

	@Override
	public int[] executeBatch(String sql, List<List<Object>> batch, List<Integer> types) {
		ensureFluidControl();
		SqlLogItem sqlLogItem = SqlLogItem.startRecord(getConnDesc(),sql);
		try {
			int ints[] = DbUtil.executeBatch(impl, sql, batch, types);
			SqlLogItem.endRecord(sqlLogItem);
			return ints;
		}catch (RuntimeException e){
			SqlLogItem.endRecord(sqlLogItem,e);
			throw rewriteAndReturn(e);
		}
	}

	@Override
	public long executeCount(String sql, List<Object> values, List<Integer> types) {
		ensureFluidControl();
		// The count SQL replaces the caller's SQL before logging, so the log record shows the
		// generated count statement rather than the original query.
		sql = DbUtil.generateCountSql(sql);
		SqlLogItem sqlLogItem = SqlLogItem.startRecord(getConnDesc(),sql);
		try {
			// The single scalar produced by the count statement is converted to the long result by
			// D.l.
			long l = D.l(DbUtil.executeScalar(impl, sql, values, types));
			SqlLogItem.endRecord(sqlLogItem);
			return l;
		}catch (RuntimeException e){
			SqlLogItem.endRecord(sqlLogItem,e);
			throw rewriteAndReturn(e);
		}
	}

	@Override
	public List<Map<String, Object>> getProperties(String sqlString) {
		try {
			// The query is first rewritten by the factory's topSQL with a limit of 0, and only
			// that rewritten form reaches ViewUtil.
			sqlString = getJdbcConnectionFactory().topSQL(this, sqlString, 0);
			return ViewUtil.getProperties(impl, sqlString);
		} catch (RuntimeException e) {
			throw rewriteAndReturn(e);
		}
	}

	@Override
	public Table getTable(String table_name) {
		try {
			return getJdbcConnectionFactory().getTable(this, table_name);
		} catch (RuntimeException e) {
			throw rewriteAndReturn(e);
		}
	}

	@Override
	public Map<String, Index> getIndexInfo(String table_name) {
		try {
			return getJdbcConnectionFactory().getIndexInfo(this, table_name);
		} catch (RuntimeException e) {
			throw rewriteAndReturn(e);
		}
	}

	@Override
	public Map<String, Object> getTableInfo(String table_name) {
		try {
			return getJdbcConnectionFactory().getTableInfo(this, table_name);
		} catch (RuntimeException e) {
			throw rewriteAndReturn(e);
		}
	}

	@Override
	public char getQuot() {
		try {
			return getJdbcConnectionFactory().getQuot();
		} catch (RuntimeException e) {
			throw rewriteAndReturn(e);
		}
	}

	@Override
	public String topSQL(String sql, int limit) {
		try {
			return getJdbcConnectionFactory().topSQL(this, sql, limit);
		} catch (RuntimeException e) {
			throw rewriteAndReturn(e);
		}
	}

	@Override
	public void classify(Table table, List<Map<String, Object>> rows, List<Column> judgeFields,
			List<Map<String, Object>> for_insert, List<Map<String, Object>> for_update) {
		try {
			getJdbcConnectionFactory().classify(this, table, rows, judgeFields, for_insert, for_update);
		} catch (RuntimeException e) {
			throw rewriteAndReturn(e);
		}
	}

	@Override
	public final void commit() {
		// supportsTransaction is asked on every call; without support the caller gets an
		// UnsupportedOperationException passed through rewriteAndReturn instead of reaching the
		// driver.
		if (supportsTransaction()) {
			try {
				impl.commit();
			} catch (SQLException e) {
				// The driver's checked SQLException is turned into the DatabaseError commit
				// failure, so callers never see SQLException from this method.
				throw rewriteAndReturn(DatabaseError.TRANS_COMMIT_FAILURE.wrap(e));
			}
		} else {
			throw rewriteAndReturn(new UnsupportedOperationException());
		}
	}

	@Override
	public final void rollback() {
		if (supportsTransaction()) {
			try {
				impl.rollback();
			} catch (SQLException e) {
				throw rewriteAndReturn(DatabaseError.TRANS_ROLLBACK_FAILURE.wrap(e));
			}
		} else {
			throw rewriteAndReturn(new UnsupportedOperationException());
		}
	}

	@Override
	public final void rollback(Savepoint savepoint) {
		if (supportsTransaction()) {
			try {
				impl.rollback(savepoint);
			} catch (SQLException e) {
				throw rewriteAndReturn(DatabaseError.TRANS_ROLLBACK_FAILURE.wrap(e));
			}
		} else {
			throw rewriteAndReturn(new UnsupportedOperationException());
		}
	}

	@Override
	public final void setAutoCommit(boolean autoCommit) {
		if (supportsTransaction()) {
			try {
				// The null check lets this run after close() without touching the driver, but the
				// transaction-support check above still throws when transactions are unsupported.
				if (impl != null)
					impl.setAutoCommit(autoCommit);
			} catch (SQLException e) {
				throw rewriteAndReturn(DatabaseError.TRANS_MODE_FAILURE.wrap(e));
			}
		} else {
			throw rewriteAndReturn(new UnsupportedOperationException());
		}
	}

	@Override
	public final boolean getAutoCommit() {
		if (supportsTransaction()) {
			try {
				return impl.getAutoCommit();
			} catch (SQLException e) {
				// Unlike the other transaction methods, a driver failure here is converted by D.e
				// rather than by a DatabaseError constant.
				throw rewriteAndReturn(D.e(e));
			}
		} else {
			// Without transaction support the connection is reported as auto-committing rather
			// than throwing, so callers can read this flag unconditionally.
			return true;
		}
	}

	@Override
	public final Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		return impl.createArrayOf(typeName, elements);
	}

	@Override
	public final void clearWarnings() throws SQLException {
		impl.clearWarnings();
	}

	@Override
	public final Blob createBlob() throws SQLException {
		return impl.createBlob();
	}

	@Override
	public final Clob createClob() throws SQLException {
		return impl.createClob();
	}

	@Override
	public final NClob createNClob() throws SQLException {
		return impl.createNClob();
	}

	@Override
	public SQLXML createSQLXML() throws SQLException {
		return impl.createSQLXML();
	}

	@Override
	public final Statement createStatement() throws SQLException {
		ensureFluidControl();
		// The driver statement is first proxied so its failures pass through rewrite, then wrapped
		// in IscStatement; the same order is used by all three createStatement overloads.
		return new IscStatement(wrap(impl.createStatement()));
	}

	@Override
	public final Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		ensureFluidControl();
		return new IscStatement(wrap(impl.createStatement(resultSetType, resultSetConcurrency)));
	}

	@Override
	public final Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		ensureFluidControl();
		return new IscStatement(
				wrap(impl.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability)));
	}

	@Override
	public final Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		return impl.createStruct(typeName, attributes);
	}

	@Override
	public final String getCatalog() throws SQLException {
		return impl.getCatalog();
	}

	@Override
	public final Properties getClientInfo() throws SQLException {
		return impl.getClientInfo();
	}

	@Override
	public final String getClientInfo(String name) throws SQLException {
		return impl.getClientInfo(name);
	}

	@Override
	public final int getHoldability() throws SQLException {
		return impl.getHoldability();
	}

	@Override
	public final DatabaseMetaData getMetaData() throws SQLException {
		return impl.getMetaData();
	}

	@Override
	public final int getTransactionIsolation() throws SQLException {
		return impl.getTransactionIsolation();
	}

	@Override
	public final Map<String, Class<?>> getTypeMap() throws SQLException {
		return impl.getTypeMap();
	}

	@Override
	public final SQLWarning getWarnings() throws SQLException {
		return impl.getWarnings();
	}

	@Override
	public final boolean isClosed() throws SQLException {
		return impl == null || impl.isClosed();
	}

	@Override
	public final boolean isReadOnly() throws SQLException {
		return impl.isReadOnly();
	}

	@Override
	public final boolean isValid(int timeout) throws SQLException {
		return impl.isValid(timeout);
	}

	@Override
	public final String nativeSQL(String sql) throws SQLException {
		return impl.nativeSQL(sql);
	}

	@Override
	public final CallableStatement prepareCall(String sql) throws SQLException {
		ensureFluidControl();
		// Callable statements are only proxied; unlike plain and prepared statements, they get no
		// Isc wrapper.
		return wrap(impl.prepareCall(sql));
	}

	@Override
	public final CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency)
			throws SQLException {
		ensureFluidControl();
		return wrap(impl.prepareCall(sql, resultSetType, resultSetConcurrency));
	}

	@Override
	public final CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {
		ensureFluidControl();
		return wrap(impl.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability));
	}

	@Override
	public final PreparedStatement prepareStatement(String sql) throws SQLException {
		ensureFluidControl();
		// IscPreparedStatement receives the SQL text and a connection description built now, at
		// prepare time, along with the proxied driver statement.
		PreparedStatement wrap = wrap(impl.prepareStatement(sql));
		return new IscPreparedStatement(wrap,sql,getConnDesc());
	}

	@Override
	public final PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
		ensureFluidControl();
		PreparedStatement wrap = wrap(impl.prepareStatement(sql, autoGeneratedKeys));
		return new IscPreparedStatement(wrap,sql,getConnDesc());
	}

	@Override
	public final PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
		ensureFluidControl();
		PreparedStatement wrap = wrap(impl.prepareStatement(sql, columnIndexes));
		return new IscPreparedStatement(wrap,sql,getConnDesc());
	}

	@Override
	public final PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
		ensureFluidControl();
		PreparedStatement wrap = wrap(impl.prepareStatement(sql, columnNames));
		return new IscPreparedStatement(wrap,sql,getConnDesc());
	}

	@Override
	public final PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
			throws SQLException {
		ensureFluidControl();
		PreparedStatement wrap = wrap(impl.prepareStatement(sql, resultSetType, resultSetConcurrency));
		return new IscPreparedStatement(wrap,sql,getConnDesc());
	}

	@Override
	public final PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {
		ensureFluidControl();
		PreparedStatement wrap = wrap(impl.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability));
		return new IscPreparedStatement(wrap,sql,getConnDesc());
	}

	@Override
	public final void releaseSavepoint(Savepoint savepoint) throws SQLException {
		impl.releaseSavepoint(savepoint);
	}

	@Override
	public final void setCatalog(String catalog) throws SQLException {
		// Always refuses to switch catalogs, whatever the driver supports.
		throw new UnsupportedOperationException("Unsupported - catalog");
	}

	@Override
	public final void setClientInfo(Properties properties) throws SQLClientInfoException {
		impl.setClientInfo(properties);
	}

	@Override
	public final void setClientInfo(String name, String value) throws SQLClientInfoException {
		impl.setClientInfo(name, value);
	}

	@Override
	public final void setHoldability(int holdability) throws SQLException {
		impl.setHoldability(holdability);
	}

	@Override
	public final void setReadOnly(boolean readOnly) throws SQLException {
		impl.setReadOnly(readOnly);
	}

	@Override
	public final Savepoint setSavepoint() throws SQLException {
		return impl.setSavepoint();
	}

	@Override
	public final Savepoint setSavepoint(String name) throws SQLException {
		return impl.setSavepoint(name);
	}

	@Override
	public final void setTransactionIsolation(int level) throws SQLException {
		impl.setTransactionIsolation(level);
	}

	@Override
	public final void setTypeMap(Map<String, Class<?>> map) throws SQLException {
		impl.setTypeMap(map);
	}

	@Override
	public final boolean isWrapperFor(Class<?> iface) throws SQLException {
		return impl.isWrapperFor(iface);
	}

	@Override
	public final <T> T unwrap(Class<T> iface) throws SQLException {
		return impl.unwrap(iface);
	}

	@Override
	public void abort(Executor executor) throws SQLException {
		impl.abort(executor);
	}

	@Override
	public int getNetworkTimeout() throws SQLException {
		return impl.getNetworkTimeout();
	}

	@Override
	public String getSchema() throws SQLException {
		return impl.getSchema();
	}

	@Override
	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
		impl.setNetworkTimeout(executor, milliseconds);
	}

	@Override
	public void setSchema(String schema) throws SQLException {
		impl.setSchema(schema);
	}

	/**
	 * Returns null for a null target. Otherwise it builds a dynamic proxy that uses the target's
	 * class loader and the interfaces ReflectionUtil.getInterfaces reports for it. The proxy's
	 * callers can therefore cast only to those interfaces, not to the driver's concrete class.
	 */
	private final <E> E wrap(final E target) {
		if (target == null) {
			return null;
		}
		Class<?>[] interfaces = ReflectionUtil.getInterfaces(target);
		return (E) Proxy.newProxyInstance(target.getClass().getClassLoader(), interfaces, new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				try {
					// Reflection wraps anything the target throws in InvocationTargetException, so
					// the loop below is what brings back the driver's own exception.
					return method.invoke(target, args);
				} catch (Exception e) {
					Throwable cause = e;
					// Strips nested reflective wrappers until the first cause that is neither
					// type. For example, a SQLException inside an InvocationTargetException comes
					// out as the SQLException itself.
					while (cause instanceof InvocationTargetException || cause instanceof UndeclaredThrowableException) {
						cause = cause.getCause();
					}
					// rewrite receives the unwrapped cause, and that same cause object is then
					// rethrown to the proxy's caller.
					rewrite(cause);
					throw cause;
				}
			}
		});
	}
}
