// Stand-in for the host's database access: one embedded H2 database (MODE=MSSQLServer), URL from system property
// iscb.db.url; the product's schema iscb/schema.sql runs on first use, then the entity catalog is filled from it.
package kd.bos.db;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.id.IDService;

public class DB {

	private static volatile boolean ready;

	public static String url() {
		String url = System.getProperty("iscb.db.url", "jdbc:h2:mem:iscb;MODE=MSSQLServer;DB_CLOSE_DELAY=-1");
		url = url.replaceAll("(?i);(MODE|DATABASE_TO_LOWER)=[^;]*", "") + ";MODE=MSSQLServer;DATABASE_TO_LOWER=TRUE";
		// each call opens its own connection: an in-memory database must outlive them
		return url.contains(":mem:") && !url.toUpperCase().contains("DB_CLOSE_DELAY") ? url + ";DB_CLOSE_DELAY=-1" : url;
	}

	/** A new physical connection (auto-commit) to the one database; creates the schema on first use. */
	public static Connection open() {
		try {
			Connection cn = DriverManager.getConnection(url(), "sa", "");
			if (!ready) {
				initSchema(cn);
			}
			return cn;
		} catch (SQLException e) {
			throw new IllegalStateException("cannot open database " + url() + ": " + e.getMessage(), e);
		}
	}

	private static synchronized void initSchema(Connection cn) throws SQLException {
		if (ready) {
			return;
		}
		String text = schemaText();
		if (text != null) {
			try (Statement st = cn.createStatement()) {
				for (String sql : splitStatements(text)) {
					st.execute(sql);
				}
			}
			EntityMetadataCache.fillCatalog(cn);
		}
		ready = true;
	}

	public static String schemaText() {
		try (InputStream in = DB.class.getClassLoader().getResourceAsStream("iscb/schema.sql")) {
			return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (java.io.IOException e) {
			throw new IllegalStateException("cannot read iscb/schema.sql", e);
		}
	}

	/** Statements of a script: split on ';' at line ends, comment lines and blanks skipped. */
	public static java.util.List<String> splitStatements(String text) {
		java.util.List<String> list = new java.util.ArrayList<>();
		StringBuilder sb = new StringBuilder();
		for (String line : text.split("\r?\n")) {
			String t = line.trim();
			if (t.isEmpty() || t.startsWith("--")) {
				continue;
			}
			if (t.endsWith(";")) {
				sb.append(t, 0, t.length() - 1);
				list.add(sb.toString());
				sb.setLength(0);
			} else {
				sb.append(t).append('\n');
			}
		}
		if (sb.toString().trim().length() > 0) {
			list.add(sb.toString());
		}
		return list;
	}

	public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
		// The route key goes to the TX stub, which ignores it, so every route reaches the one
		// embedded database, whereas the host picks the database that the route names.
		Connection cn = TX.getConnection(route.getRouteKey(), true);
		try (PreparedStatement ps = prepare(cn, sql, params); ResultSet rs = ps.executeQuery()) {
			return handler.handle(rs);
		} catch (Exception e) {
			throw e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException(e.getMessage(), e);
		} finally {
			closeQuietly(cn);
		}
	}

	public static int execute(DBRoute route, String sql, Object[] params) {
		Connection cn = TX.getConnection(route.getRouteKey(), false);
		try (PreparedStatement ps = prepare(cn, sql, params)) {
			return ps.executeUpdate();
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		} finally {
			closeQuietly(cn);
		}
	}

	public static PreparedStatement prepare(Connection cn, String sql, Object[] params) throws SQLException {
		PreparedStatement ps = cn.prepareStatement(sql);
		if (params != null) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
		}
		return ps;
	}

	public static void closeQuietly(AutoCloseable c) {
		try {
			if (c != null) {
				c.close();
			}
		} catch (Exception e) {
			// closing only
		}
	}

	public static long genLongId(String table) {
		return IDService.get().genLongId();
	}

	public static long genGlobalLongId() {
		return IDService.get().genLongId();
	}

	public static String genStringId(String table) {
		return Long.toString(IDService.get().genLongId());
	}
}
