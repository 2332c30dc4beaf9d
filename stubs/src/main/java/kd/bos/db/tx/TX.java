// Stand-in for the host's transaction manager: binds one connection to the thread for a transaction; outside a
// transaction every call gets a fresh auto-commit connection.
package kd.bos.db.tx;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;

public class TX {

	static final ThreadLocal<TXHandle> CURRENT = new ThreadLocal<>();

	public static TXHandle required() {
		TXHandle cur = CURRENT.get();
		return cur != null && cur.cn != null ? new TXHandle(cur, false) : begin(true);
	}

	public static TXHandle requiresNew() {
		return begin(true);
	}

	public static TXHandle notSupported() {
		return begin(false);
	}

	private static TXHandle begin(boolean withTx) {
		TXHandle h = new TXHandle(CURRENT.get(), true);
		if (withTx) {
			h.cn = DB.open();
			try {
				h.cn.setAutoCommit(false);
			} catch (SQLException e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
		}
		CURRENT.set(h);
		return h;
	}

	/**
	 * This stub ignores routeKey, readOnly and tables and returns the thread's bound connection or
	 * a new one to the single database, whereas the host connects to the route's database.
	 */
	public static Connection getConnection(String routeKey, boolean readOnly, String... tables) {
		TXHandle cur = CURRENT.get();
		if (cur == null || cur.cn == null) {
			return DB.open();
		}
		Connection real = cur.cn;
		// the bound connection: close/commit belong to the transaction, a rollback marks it
		return (Connection) Proxy.newProxyInstance(TX.class.getClassLoader(), new Class<?>[] { Connection.class },
				(p, m, args) -> {
					switch (m.getName()) {
					case "close":
					case "commit":
					case "setAutoCommit":
						return null;
					case "rollback":
						if (args == null) {
							cur.markRollback();
							return null;
						}
						break;
					case "isClosed":
						return real.isClosed();
					case "unwrap":
						return real;
					default:
					}
					try {
						return m.invoke(real, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				});
	}

	public static Connection __getConnection(String routeKey, boolean readOnly) {
		return getConnection(routeKey, readOnly);
	}

	public static Connection __getAloneConnection(String routeKey, boolean readOnly, String table, String... tables) {
		return DB.open();
	}
}
