/*
 * Prepared statement wrapper handed out by the connector. The three execute methods run the driver
 * call through the inherited log together with the SQL given at creation, because these execute
 * methods take no SQL text of their own. Every other method forwards straight to the wrapped
 * statement. Parameter binding, batching and metadata therefore behave exactly as the driver's do,
 * and the setters never call log.
 */
package kd.isc.iscb.platform.core.connector.jdbc.proxy;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * 连接器交出的预编译语句：执行时按创建时的SQL记录日志。
 */
public class IscPreparedStatement extends IscStatement implements PreparedStatement {

	/**
	 * Kept with its PreparedStatement type so the parameter methods can reach the driver without
	 * casting the object passed to the parent.
	 */
	private final PreparedStatement pimpl;
	/**
	 * Fixed at construction. currentSql returns it, so every logged execution names this
	 * statement's own text.
	 */
	private final String sql;

	/**
	 * The same object goes to the parent as its base statement and is kept here as pimpl, so both
	 * layers act on one driver statement.
	 */
	public IscPreparedStatement(PreparedStatement impl, String sql, String connDesc) {
		super(impl, connDesc);
		this.pimpl = impl;
		this.sql = sql;
	}

	/**
	 * Overridden so that inherited logging names this fixed SQL rather than any other text.
	 */
	@Override
	protected String currentSql() {
		return sql;
	}

	@Override
	public ResultSet executeQuery() throws SQLException {
		// The driver call is deferred in a lambda so that log wraps the execution itself.
		return log(currentSql(), () -> pimpl.executeQuery());
	}

	@Override
	public int executeUpdate() throws SQLException {
		// Wrapped the same way as executeQuery, and returns the driver's update count.
		return log(currentSql(), () -> pimpl.executeUpdate());
	}

	/**
	 * From here on each setter forwards its index and value unchanged, leaving index checks and
	 * type conversion to the driver.
	 */
	@Override
	public void setNull(int p0, int p1) throws SQLException {
		pimpl.setNull(p0, p1);
	}

	@Override
	public void setBoolean(int p0, boolean p1) throws SQLException {
		pimpl.setBoolean(p0, p1);
	}

	@Override
	public void setByte(int p0, byte p1) throws SQLException {
		pimpl.setByte(p0, p1);
	}

	@Override
	public void setShort(int p0, short p1) throws SQLException {
		pimpl.setShort(p0, p1);
	}

	@Override
	public void setInt(int p0, int p1) throws SQLException {
		pimpl.setInt(p0, p1);
	}

	@Override
	public void setLong(int p0, long p1) throws SQLException {
		pimpl.setLong(p0, p1);
	}

	@Override
	public void setFloat(int p0, float p1) throws SQLException {
		pimpl.setFloat(p0, p1);
	}

	@Override
	public void setDouble(int p0, double p1) throws SQLException {
		pimpl.setDouble(p0, p1);
	}

	@Override
	public void setBigDecimal(int p0, BigDecimal p1) throws SQLException {
		pimpl.setBigDecimal(p0, p1);
	}

	@Override
	public void setString(int p0, String p1) throws SQLException {
		pimpl.setString(p0, p1);
	}

	@Override
	public void setBytes(int p0, byte[] p1) throws SQLException {
		pimpl.setBytes(p0, p1);
	}

	@Override
	public void setDate(int p0, Date p1) throws SQLException {
		pimpl.setDate(p0, p1);
	}

	@Override
	public void setTime(int p0, Time p1) throws SQLException {
		pimpl.setTime(p0, p1);
	}

	@Override
	public void setTimestamp(int p0, Timestamp p1) throws SQLException {
		pimpl.setTimestamp(p0, p1);
	}

	/**
	 * The int-length stream overloads pass the length through, and reading the stream is left to
	 * the driver.
	 */
	@Override
	public void setAsciiStream(int p0, InputStream p1, int p2) throws SQLException {
		pimpl.setAsciiStream(p0, p1, p2);
	}

	/**
	 * Forwarded even though JDBC deprecates it, so its behaviour follows the driver.
	 */
	@Override
	public void setUnicodeStream(int p0, InputStream p1, int p2) throws SQLException {
		pimpl.setUnicodeStream(p0, p1, p2);
	}

	@Override
	public void setBinaryStream(int p0, InputStream p1, int p2) throws SQLException {
		pimpl.setBinaryStream(p0, p1, p2);
	}

	/**
	 * Clears only the driver's bindings, and the recorded SQL stays.
	 */
	@Override
	public void clearParameters() throws SQLException {
		pimpl.clearParameters();
	}

	/**
	 * The target SQL type code is forwarded as given.
	 */
	@Override
	public void setObject(int p0, Object p1, int p2) throws SQLException {
		pimpl.setObject(p0, p1, p2);
	}

	@Override
	public void setObject(int p0, Object p1) throws SQLException {
		pimpl.setObject(p0, p1);
	}

	@Override
	public boolean execute() throws SQLException {
		// Logged like the other two execute methods.
		return log(currentSql(), () -> pimpl.execute());
	}

	/**
	 * Adds the current bindings to the driver batch without logging, since only the execute
	 * methods here call log.
	 */
	@Override
	public void addBatch() throws SQLException {
		pimpl.addBatch();
	}

	@Override
	public void setCharacterStream(int p0, Reader p1, int p2) throws SQLException {
		pimpl.setCharacterStream(p0, p1, p2);
	}

	@Override
	public void setRef(int p0, Ref p1) throws SQLException {
		pimpl.setRef(p0, p1);
	}

	@Override
	public void setBlob(int p0, Blob p1) throws SQLException {
		pimpl.setBlob(p0, p1);
	}

	@Override
	public void setClob(int p0, Clob p1) throws SQLException {
		pimpl.setClob(p0, p1);
	}

	@Override
	public void setArray(int p0, Array p1) throws SQLException {
		pimpl.setArray(p0, p1);
	}

	/**
	 * The result metadata is taken from the driver directly, with no logging.
	 */
	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		return pimpl.getMetaData();
	}

	/**
	 * The Calendar overloads pass the calendar through, so time-zone conversion follows the
	 * driver.
	 */
	@Override
	public void setDate(int p0, Date p1, Calendar p2) throws SQLException {
		pimpl.setDate(p0, p1, p2);
	}

	@Override
	public void setTime(int p0, Time p1, Calendar p2) throws SQLException {
		pimpl.setTime(p0, p1, p2);
	}

	@Override
	public void setTimestamp(int p0, Timestamp p1, Calendar p2) throws SQLException {
		pimpl.setTimestamp(p0, p1, p2);
	}

	/**
	 * The overload with a type name forwards that name unchanged.
	 */
	@Override
	public void setNull(int p0, int p1, String p2) throws SQLException {
		pimpl.setNull(p0, p1, p2);
	}

	@Override
	public void setURL(int p0, URL p1) throws SQLException {
		pimpl.setURL(p0, p1);
	}

	/**
	 * Parameter metadata comes from the driver as it is.
	 */
	@Override
	public ParameterMetaData getParameterMetaData() throws SQLException {
		return pimpl.getParameterMetaData();
	}

	/**
	 * The JDBC 4 setters below forward in the same way as the older ones.
	 */
	@Override
	public void setRowId(int p0, RowId p1) throws SQLException {
		pimpl.setRowId(p0, p1);
	}

	@Override
	public void setNString(int p0, String p1) throws SQLException {
		pimpl.setNString(p0, p1);
	}

	@Override
	public void setNCharacterStream(int p0, Reader p1, long p2) throws SQLException {
		pimpl.setNCharacterStream(p0, p1, p2);
	}

	@Override
	public void setNClob(int p0, NClob p1) throws SQLException {
		pimpl.setNClob(p0, p1);
	}

	@Override
	public void setClob(int p0, Reader p1, long p2) throws SQLException {
		pimpl.setClob(p0, p1, p2);
	}

	@Override
	public void setBlob(int p0, InputStream p1, long p2) throws SQLException {
		pimpl.setBlob(p0, p1, p2);
	}

	@Override
	public void setNClob(int p0, Reader p1, long p2) throws SQLException {
		pimpl.setNClob(p0, p1, p2);
	}

	@Override
	public void setSQLXML(int p0, SQLXML p1) throws SQLException {
		pimpl.setSQLXML(p0, p1);
	}

	@Override
	public void setObject(int p0, Object p1, int p2, int p3) throws SQLException {
		pimpl.setObject(p0, p1, p2, p3);
	}

	/**
	 * The long-length stream overloads forward the length unchanged.
	 */
	@Override
	public void setAsciiStream(int p0, InputStream p1, long p2) throws SQLException {
		pimpl.setAsciiStream(p0, p1, p2);
	}

	@Override
	public void setBinaryStream(int p0, InputStream p1, long p2) throws SQLException {
		pimpl.setBinaryStream(p0, p1, p2);
	}

	@Override
	public void setCharacterStream(int p0, Reader p1, long p2) throws SQLException {
		pimpl.setCharacterStream(p0, p1, p2);
	}

	/**
	 * The overloads without a length leave it to the driver to read the stream to its end.
	 */
	@Override
	public void setAsciiStream(int p0, InputStream p1) throws SQLException {
		pimpl.setAsciiStream(p0, p1);
	}

	@Override
	public void setBinaryStream(int p0, InputStream p1) throws SQLException {
		pimpl.setBinaryStream(p0, p1);
	}

	@Override
	public void setCharacterStream(int p0, Reader p1) throws SQLException {
		pimpl.setCharacterStream(p0, p1);
	}

	@Override
	public void setNCharacterStream(int p0, Reader p1) throws SQLException {
		pimpl.setNCharacterStream(p0, p1);
	}

	@Override
	public void setClob(int p0, Reader p1) throws SQLException {
		pimpl.setClob(p0, p1);
	}

	@Override
	public void setBlob(int p0, InputStream p1) throws SQLException {
		pimpl.setBlob(p0, p1);
	}

	/**
	 * Last pass-through method, and no state is held here beyond pimpl and sql.
	 */
	@Override
	public void setNClob(int p0, Reader p1) throws SQLException {
		pimpl.setNClob(p0, p1);
	}
}
