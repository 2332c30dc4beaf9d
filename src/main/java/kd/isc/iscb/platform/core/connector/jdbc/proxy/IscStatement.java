/*
 * Wraps a driver Statement so that every call that runs SQL is timed and recorded through
 * SqlLogItem, while settings, result access, batch setup and closing go straight to the wrapped
 * statement. Each execute-style method hands its driver call to log as a SqlCall lambda. log opens
 * a record tagged with connDesc and the SQL, runs the call, and ends the record either normally or
 * with the thrown exception. addBatch only queues SQL; the later executeBatch is recorded under
 * the text that currentSql returns.
 */
package kd.isc.iscb.platform.core.connector.jdbc.proxy;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

import kd.isc.iscb.platform.core.connector.trace.SqlLogItem;

/**
 * 连接器交出的语句：执行类方法记录SQL日志，其余直接转给驱动的语句。
 */
public class IscStatement implements Statement {

	/**
	 * A driver call that may throw SQLException, so log can wrap any execute overload without
	 * repeating the try/catch.
	 */
	protected interface SqlCall<T> {
		T call() throws SQLException;
	}

	/**
	 * Driver statement that receives every call; it is final and set only by the constructors.
	 */
	private final Statement impl;
	/**
	 * Connection description attached to every log record; the public constructor passes "" here.
	 */
	private final String connDesc;

	/**
	 * Used when no connection description is known.
	 */
	public IscStatement(Statement impl) {
		this(impl, "");
	}

	/**
	 * Protected so that subclasses can supply a connection description.
	 */
	protected IscStatement(Statement impl, String connDesc) {
		this.impl = impl;
		this.connDesc = connDesc;
	}

	/**
	 * 无参数的执行方法所执行的SQL。
	 */
	protected String currentSql() {
		// Subclasses can override this to report the pending batch text; this class does not keep
		// the addBatch strings, so it reports a fixed label.
		return "(batch)";
	}

	protected <T> T log(String sql, SqlCall<T> call) throws SQLException {
		// The record starts before the driver call so that its timing covers the whole execution.
		SqlLogItem item = SqlLogItem.startRecord(connDesc, sql);
		try {
			T result = call.call();
			// This path runs only after success; the catch below ends the record with the
			// exception instead, so a started record is ended once for either outcome.
			SqlLogItem.endRecord(item);
			return result;
		} catch (SQLException | RuntimeException e) {
			// Records the failure and then rethrows the same exception unchanged, so callers see
			// the driver's own error.
			SqlLogItem.endRecord(item, e);
			throw e;
		}
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		// Delegated without checking this wrapper, so the answer comes from the driver's statement
		// alone.
		return impl.unwrap(iface);
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return impl.isWrapperFor(iface);
	}

	@Override
	public ResultSet executeQuery(String p0) throws SQLException {
		// The lambda captures p0, so the logged text is the same string that is executed.
		return log(p0, () -> impl.executeQuery(p0));
	}

	@Override
	public int executeUpdate(String p0) throws SQLException {
		return log(p0, () -> impl.executeUpdate(p0));
	}

	@Override
	public void close() throws SQLException {
		impl.close();
	}

	@Override
	public int getMaxFieldSize() throws SQLException {
		return impl.getMaxFieldSize();
	}

	@Override
	public void setMaxFieldSize(int p0) throws SQLException {
		impl.setMaxFieldSize(p0);
	}

	@Override
	public int getMaxRows() throws SQLException {
		return impl.getMaxRows();
	}

	@Override
	public void setMaxRows(int p0) throws SQLException {
		impl.setMaxRows(p0);
	}

	@Override
	public void setEscapeProcessing(boolean p0) throws SQLException {
		impl.setEscapeProcessing(p0);
	}

	@Override
	public int getQueryTimeout() throws SQLException {
		return impl.getQueryTimeout();
	}

	@Override
	public void setQueryTimeout(int p0) throws SQLException {
		impl.setQueryTimeout(p0);
	}

	@Override
	public void cancel() throws SQLException {
		impl.cancel();
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		return impl.getWarnings();
	}

	@Override
	public void clearWarnings() throws SQLException {
		impl.clearWarnings();
	}

	@Override
	public void setCursorName(String p0) throws SQLException {
		impl.setCursorName(p0);
	}

	@Override
	public boolean execute(String p0) throws SQLException {
		return log(p0, () -> impl.execute(p0));
	}

	@Override
	public ResultSet getResultSet() throws SQLException {
		// Reading results from an earlier execute opens no log record.
		return impl.getResultSet();
	}

	@Override
	public int getUpdateCount() throws SQLException {
		return impl.getUpdateCount();
	}

	@Override
	public boolean getMoreResults() throws SQLException {
		return impl.getMoreResults();
	}

	@Override
	public void setFetchDirection(int p0) throws SQLException {
		impl.setFetchDirection(p0);
	}

	@Override
	public int getFetchDirection() throws SQLException {
		return impl.getFetchDirection();
	}

	@Override
	public void setFetchSize(int p0) throws SQLException {
		impl.setFetchSize(p0);
	}

	@Override
	public int getFetchSize() throws SQLException {
		return impl.getFetchSize();
	}

	@Override
	public int getResultSetConcurrency() throws SQLException {
		return impl.getResultSetConcurrency();
	}

	@Override
	public int getResultSetType() throws SQLException {
		return impl.getResultSetType();
	}

	@Override
	public void addBatch(String p0) throws SQLException {
		// Only queues the SQL; nothing is logged until executeBatch runs the batch.
		impl.addBatch(p0);
	}

	@Override
	public void clearBatch() throws SQLException {
		impl.clearBatch();
	}

	@Override
	public int[] executeBatch() throws SQLException {
		// This call has no SQL argument, so the record uses currentSql(); in this class that is
		// the fixed batch label.
		return log(currentSql(), () -> impl.executeBatch());
	}

	@Override
	public Connection getConnection() throws SQLException {
		// Returned as the driver reports it; this class does not wrap it.
		return impl.getConnection();
	}

	@Override
	public boolean getMoreResults(int p0) throws SQLException {
		return impl.getMoreResults(p0);
	}

	@Override
	public ResultSet getGeneratedKeys() throws SQLException {
		return impl.getGeneratedKeys();
	}

	@Override
	public int executeUpdate(String p0, int p1) throws SQLException {
		// The second argument (the JDBC generated-keys option) is passed through, but only p0 goes
		// into the log.
		return log(p0, () -> impl.executeUpdate(p0, p1));
	}

	@Override
	public int executeUpdate(String p0, int[] p1) throws SQLException {
		return log(p0, () -> impl.executeUpdate(p0, p1));
	}

	@Override
	public int executeUpdate(String p0, String[] p1) throws SQLException {
		return log(p0, () -> impl.executeUpdate(p0, p1));
	}

	@Override
	public boolean execute(String p0, int p1) throws SQLException {
		return log(p0, () -> impl.execute(p0, p1));
	}

	@Override
	public boolean execute(String p0, int[] p1) throws SQLException {
		return log(p0, () -> impl.execute(p0, p1));
	}

	@Override
	public boolean execute(String p0, String[] p1) throws SQLException {
		return log(p0, () -> impl.execute(p0, p1));
	}

	@Override
	public int getResultSetHoldability() throws SQLException {
		return impl.getResultSetHoldability();
	}

	@Override
	public boolean isClosed() throws SQLException {
		return impl.isClosed();
	}

	@Override
	public void setPoolable(boolean p0) throws SQLException {
		impl.setPoolable(p0);
	}

	@Override
	public boolean isPoolable() throws SQLException {
		return impl.isPoolable();
	}

	@Override
	public void closeOnCompletion() throws SQLException {
		impl.closeOnCompletion();
	}

	@Override
	public boolean isCloseOnCompletion() throws SQLException {
		return impl.isCloseOnCompletion();
	}
}
