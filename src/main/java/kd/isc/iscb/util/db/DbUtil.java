/*
 * Wraps JDBC with helpers that prepare a statement, bind typed parameters, run it and release
 * resources. Queries flow from executeQuery2, which returns an open result set and statement, into
 * RowReader, which builds a Schema from the result metadata and turns each row into a DataRow;
 * executeList, executeRow, executeScalar and executeCount build on that reader. Update and batch
 * helpers close their own statement, while connections stay with the caller except in the dbRoute
 * overload. All close helpers log failures through one replaceable Logger shared by the class.
 */
package kd.isc.iscb.util.db;

import java.lang.reflect.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.db.tx.TX;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataTypes;
import kd.isc.iscb.util.err.DatabaseError;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.io.ObjectWriter;
import kd.isc.iscb.util.misc.Logger;
import kd.isc.iscb.util.misc.Pair;

/**
 * JDBC 工具：参数按 java.sql.Types 绑定的查询、更新、批量执行，以及关闭资源。
 * SQL 错误以 RuntimeException 抛出；关闭时的错误只记日志。
 */
public final class DbUtil {

	/**
	 * The default logger forwards to the platform log for this class; setLogger can swap it at any
	 * time, and volatile makes the new one visible to all threads.
	 */
	private static volatile Logger logger = new Logger() {
		@Override
		public void error(String message, Throwable e) {
			LogFactory.getLog(DbUtil.class).error(message, e);
		}
	};

	private DbUtil() {
	}

	public static void setLogger(Logger logger) {
		DbUtil.logger = logger;
	}

	public static ObjectReader<DataRow> executeQuery(Connection cn, String sql, List<?> params, List<Integer> types) {
		// A fetch size of 0 leaves the statement's own fetch size in place.
		return executeQuery(cn, sql, params, types, 0);
	}

	/**
	 * 流式读取：读到末尾或 close() 时关闭结果集与语句，连接由调用方关闭。
	 */
	public static ObjectReader<DataRow> executeQuery(Connection cn, String sql, List<?> params, List<Integer> types,
			int fetchSize) {
		Pair<ResultSet, Statement> p = executeQuery2(cn, sql, params, types, fetchSize);
		// The reader takes ownership of both the result set and the statement; the caller must
		// read to the end or close it to release them.
		return new RowReader(p.getA(), p.getB());
	}

	public static Pair<ResultSet, Statement> executeQuery2(Connection cn, String sql, List<?> params, List<Integer> types,
			int fetchSize) {
		PreparedStatement ps = null;
		try {
			ps = prepare(cn, sql, params, types);
			// Only a positive size is set; 0 or less keeps whatever the statement already uses.
			if (fetchSize > 0) {
				ps.setFetchSize(fetchSize);
			}
			// Nothing is closed on success; ownership of ps passes to the returned pair.
			return new Pair<ResultSet, Statement>(ps.executeQuery(), ps);
		} catch (SQLException e) {
			// A failed execute would otherwise leave the statement open, since no caller receives
			// it; ps is still null if prepare failed, and prepare has closed its own statement
			// then.
			close(ps);
			throw D.e(e);
		}
	}

	public static List<DataRow> executeList(Connection cn, String sql, List<?> params, List<Integer> types) {
		ObjectReader<DataRow> reader = executeQuery(cn, sql, params, types);
		try {
			List<DataRow> list = new ArrayList<DataRow>();
			// read returns null at the end and then closes the reader itself, so the finally close
			// matters when an exception leaves the loop early.
			for (DataRow row = reader.read(); row != null; row = reader.read()) {
				list.add(row);
			}
			return list;
		} finally {
			reader.close();
		}
	}

	public static DataRow executeRow(Connection cn, String sql) {
		return executeRow(cn, sql, Collections.emptyList(), Collections.<Integer> emptyList());
	}

	/**
	 * 第一行；没有数据时为 null。
	 */
	public static DataRow executeRow(Connection cn, String sql, List<?> params, List<Integer> types) {
		ObjectReader<DataRow> reader = executeQuery(cn, sql, params, types);
		try {
			// Only one row is fetched; closing right after discards the rest unread.
			return reader.read();
		} finally {
			reader.close();
		}
	}

	public static Object executeScalar(Connection cn, String sql) {
		return executeScalar(cn, sql, Collections.emptyList(), Collections.<Integer> emptyList());
	}

	/**
	 * 第一行第一列；没有数据时为 null。
	 */
	public static Object executeScalar(Connection cn, String sql, List<?> params, List<Integer> types) {
		DataRow row = executeRow(cn, sql, params, types);
		// The first column is read by its label through the row map, so for SELECT MAX(ID) M the
		// value under M is returned.
		return row == null ? null : row.get(row.getSchema().getField(0).getName());
	}

	/**
	 * 执行给出的计数语句，取其结果。
	 */
	public static long executeCount(Connection cn, String sql, List<?> params, List<Integer> types) {
		// D.l turns the number into a long, and the null from an empty result into 0.
		return D.l(executeScalar(cn, sql, params, types));
	}

	/**
	 * 把查询语句改为对其结果计数的语句。
	 */
	public static String generateCountSql(String sql) {
		// Trimming first lets a semicolon followed by spaces still be found; it must go because it
		// cannot stand inside the derived table.
		String s = sql.trim();
		if (s.endsWith(";")) {
			s = s.substring(0, s.length() - 1);
		}
		// For "select id from t;" the result is SELECT COUNT(1) FROM (select id from t) T_COUNT.
		return "SELECT COUNT(1) FROM (" + s + ") T_COUNT";
	}

	public static int executeUpdate(Connection cn, String sql) {
		return executeUpdate(cn, sql, Collections.emptyList(), Collections.<Integer> emptyList());
	}

	public static int executeUpdate(Connection cn, String sql, List<?> params, List<Integer> types) {
		PreparedStatement ps = null;
		try {
			ps = prepare(cn, sql, params, types);
			// The finally block closes the statement on success and failure alike; the connection
			// stays open.
			return ps.executeUpdate();
		} catch (SQLException e) {
			throw D.e(e);
		} finally {
			close(ps);
		}
	}

	/**
	 * 在库 dbRoute 上用一个自己的连接执行更新，然后提交并关闭连接（出错时也提交、关闭）。
	 */
	public static int executeUpdate(String dbRoute, String sql, List<?> params, List<Integer> types) {
		// The connection is opened here and owned by this method for its whole life.
		Connection cn = TX.getConnection(dbRoute, false);
		try {
			return executeUpdate(cn, sql, params, types);
		} finally {
			// close(cn, true) commits whether the update succeeded or threw, then closes; a
			// failing commit replaces any exception from the update.
			close(cn, true);
		}
	}

	public static int[] executeBatch(Connection cn, String sql, List<? extends List<?>> rows, List<Integer> types) {
		PreparedStatement ps = null;
		try {
			// The statement is created directly rather than through prepare, because parameters
			// are bound per row below.
			ps = cn.prepareStatement(sql);
			for (List<?> row : rows) {
				// Every row is bound with the same type list, so types describe the columns, not
				// the rows.
				bind(ps, row, types);
				ps.addBatch();
			}
			// The result holds one update count per added row, in the order the rows were added.
			return ps.executeBatch();
		} catch (SQLException e) {
			throw D.e(e);
		} finally {
			close(ps);
		}
	}

	private static PreparedStatement prepare(Connection cn, String sql, List<?> params, List<Integer> types)
			throws SQLException {
		// Created before binding so a binding failure can close it before the error leaves this
		// method.
		PreparedStatement ps = cn.prepareStatement(sql);
		try {
			bind(ps, params, types);
			return ps;
		} catch (SQLException | RuntimeException e) {
			// A binding error would otherwise leave the statement open, since the caller never
			// gets it.
			close(ps);
			throw e;
		}
	}

	/**
	 * 值先按给定类型转换（如毫秒数、日期文本转为时间戳，数字转为文本）；未给类型时原样绑定。
	 */
	private static void bind(PreparedStatement ps, List<?> params, List<Integer> types) throws SQLException {
		// A null params list binds nothing; JDBC parameter indexes start at 1, hence i + 1.
		for (int i = 0; params != null && i < params.size(); i++) {
			// A missing or short type list falls back to untyped setObject: two params with types
			// [VARCHAR] bind the second untyped.
			Integer type = types != null && i < types.size() ? types.get(i) : null;
			Object value = params.get(i);
			if (type == null) {
				ps.setObject(i + 1, value);
			} else {
				// forSave converts to the value the type expects, such as text for a VARCHAR
				// parameter given a number.
				value = DataTypes.forSqlType(type).forSave(value);
				if (value == null) {
					// A value that is null after conversion is bound with setNull and the declared
					// type rather than setObject.
					ps.setNull(i + 1, type);
				} else {
					ps.setObject(i + 1, value, type);
				}
			}
		}
	}

	/**
	 * 异常（或其原因链上）是否为对该表的主键/唯一键重复。
	 */
	public static boolean isPrimaryKeyDuplicated(Exception e, String table) {
		// The walk follows getCause and stops at null or at an exception whose cause is itself.
		for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
			if (t instanceof SQLException) {
				SQLException se = (SQLException) t;
				String state = se.getSQLState();
				int code = se.getErrorCode();
				// A matching SQL state or error code alone is not enough; it counts only when the
				// message also names the table.
				boolean duplicated = "23505".equals(state) || code == 2627 || code == 2601 || code == 1062 || code == 1;
				// String.valueOf turns a null message into the text "null", so the contains test
				// below cannot throw.
				String msg = String.valueOf(se.getMessage()).toLowerCase();
				// Both sides are lower-cased, so table t_user matches a message quoting T_USER.
				if (duplicated && msg.contains(table.toLowerCase())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 值的大致大小（字符/字节数），用于读写量统计与上限检查。
	 */
	public static long getObjectSize(Object value) {
		// "abc" counts 3, a 4-byte array 4, a Long or Date 8, and a map {"a" → "bc"} 1 + 2 = 3.
		if (value == null) {
			return 0;
		}
		if (value instanceof CharSequence) {
			return ((CharSequence) value).length();
		}
		if (value instanceof byte[]) {
			return ((byte[]) value).length;
		}
		// Numbers, booleans and dates count a flat 8 whatever their real width.
		if (value instanceof Number || value instanceof Boolean || value instanceof Date) {
			return 8;
		}
		long size = 0;
		if (value instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				size += getObjectSize(e.getKey()) + getObjectSize(e.getValue());
			}
			return size;
		}
		if (value instanceof Collection) {
			for (Object o : (Collection<?>) value) {
				size += getObjectSize(o);
			}
			return size;
		}
		// Primitive and object arrays are both read through reflection, which boxes primitives, so
		// an int[3] counts 3 × 8 = 24.
		if (value.getClass().isArray()) {
			for (int i = 0, n = Array.getLength(value); i < n; i++) {
				size += getObjectSize(Array.get(value, i));
			}
			return size;
		}
		// Anything else counts by the length of its toString.
		return value.toString().length();
	}

	public static void close(Connection cn) {
		// The cast picks the general AutoCloseable overload, so a null connection is ignored and a
		// failing close is only logged.
		close((AutoCloseable) cn);
	}

	/**
	 * commit 为 true 时提交、否则回滚（自动提交的连接不做），然后关闭连接。
	 */
	public static void close(Connection cn, boolean commit) {
		if (cn == null) {
			return;
		}
		try {
			// With auto-commit on there is no transaction to end, so the connection is only
			// closed.
			if (!cn.getAutoCommit()) {
				try {
					if (commit) {
						cn.commit();
					} else {
						cn.rollback();
					}
				} catch (SQLException e) {
					// Commit and rollback failures get separate error codes; this runtime
					// exception passes the SQLException handler below, and finally still closes
					// the connection.
					throw (commit ? DatabaseError.TRANS_COMMIT_FAILURE : DatabaseError.TRANS_ROLLBACK_FAILURE).wrap(e);
				}
			}
		} catch (SQLException e) {
			// Only a failing getAutoCommit reaches this handler, since the inner block already
			// converts commit and rollback errors.
			throw DatabaseError.TRANS_MODE_FAILURE.wrap(e);
		} finally {
			// Runs on every path, so the connection is closed even when commit or rollback fails.
			close(cn);
		}
	}

	public static void close(ObjectReader<?> reader) {
		if (reader != null) {
			try {
				// Runtime exceptions from close are logged instead of thrown, so cleanup in a
				// finally block does not hide the error that led there.
				reader.close();
			} catch (RuntimeException e) {
				logger.error("failed to close " + reader.getClass().getName(), e);
			}
		}
	}

	public static void close(ObjectWriter<?> writer) {
		// A null writer, or one that is not AutoCloseable, has nothing to release here.
		if (writer instanceof AutoCloseable) {
			close((AutoCloseable) writer);
		}
	}

	public static void close(AutoCloseable c) {
		if (c != null) {
			try {
				// Any exception, checked or not, is logged and dropped, so callers can close
				// several resources one after another.
				c.close();
			} catch (Exception e) {
				logger.error("failed to close " + c.getClass().getName(), e);
			}
		}
	}

	/**
	 * 结果集上的流式读取器。
	 */
	private static final class RowReader implements ObjectReader<DataRow> {

		private final ResultSet rs;
		private final Statement st;
		private final Schema schema;
		/**
		 * Set once the result set and statement are released; afterwards read returns null and
		 * close does nothing.
		 */
		private boolean closed;

		RowReader(ResultSet rs, Statement st) {
			this.rs = rs;
			this.st = st;
			try {
				ResultSetMetaData md = rs.getMetaData();
				// The schema takes the table name of the first column, or an empty name when there
				// are no columns, and uses no quoting.
				this.schema = new Schema(md.getColumnCount() == 0 ? "" : md.getTableName(1), ' ');
				for (int i = 1; i <= md.getColumnCount(); i++) {
					// The label becomes the column name used as the row key and the underlying
					// column name its real name; primary key is false for every column, and only
					// columnNoNulls makes a column non-nullable, so unknown counts as nullable.
					schema.add(new Column(md.getColumnLabel(i), md.getColumnName(i), md.getColumnType(i),
							md.isNullable(i) != ResultSetMetaData.columnNoNulls, false, null, ' '));
				}
			} catch (SQLException e) {
				// Failing metadata closes the result set and statement here, because the caller
				// never receives the reader that owns them.
				close();
				throw D.e(e);
			}
		}

		@Override
		public DataRow read() {
			if (closed) {
				return null;
			}
			try {
				// Reaching the end releases the resources at once, so a caller that reads to the
				// end needs no close of its own.
				if (!rs.next()) {
					close();
					return null;
				}
				DataRow row = new DataRow(schema);
				for (int i = 0; i < schema.getFieldCount(); i++) {
					// Values are stored under each column's name in result order; JDBC columns
					// start at 1, hence i + 1.
					row.put(schema.getField(i).getName(), valueOf(rs.getObject(i + 1)));
				}
				return row;
			} catch (SQLException e) {
				// Any read error releases the resources before the runtime exception leaves.
				close();
				throw D.e(e);
			}
		}

		private static Object valueOf(Object v) throws SQLException {
			if (v instanceof Clob) {
				Clob c = (Clob) v;
				// LOBs are read out whole while the cursor is on this row, so the row keeps a
				// String or byte[] that stays usable after the result set is closed; LOB positions
				// start at 1 and the length is cast to int.
				return c.getSubString(1, (int) c.length());
			}
			if (v instanceof Blob) {
				Blob b = (Blob) v;
				return b.getBytes(1, (int) b.length());
			}
			return v;
		}

		@Override
		public int getTotalCount() {
			// Always -1, since the reader streams rows without counting them ahead.
			return -1;
		}

		@Override
		public void close() {
			if (!closed) {
				closed = true;
				// The result set is closed before its statement; each close logs rather than
				// throws.
				DbUtil.close(rs);
				DbUtil.close(st);
			}
		}
	}
}
