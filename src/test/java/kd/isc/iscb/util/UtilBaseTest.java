/*
 * Checks the results of D calls on null, blank and mixed inputs, DbUtil and Table against an
 * in-memory H2 database in SQL Server mode, and the topological sort of Graph. The database test
 * keeps its first connection open for the whole body, because an in-memory H2 database is dropped
 * once its last connection closes. A second connection is opened only to show a rollback on close.
 */
package kd.isc.iscb.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.g.Graph;
import kd.isc.iscb.util.io.ObjectReader;

public class UtilBaseTest {

	/**
	 * These empty lists are immutable, so every statement without parameters can share them.
	 */
	private static final List<Object> NO_VALUES = Collections.emptyList();
	private static final List<Integer> NO_TYPES = Collections.emptyList();

	@Test
	public void conversionsOfNullBlankAndMixedTypes() {
		assertNull(D.s(null));
		assertNull(D.s("  "));
		assertEquals("12", D.s(12L));
		assertEquals("1.50", D.s(new BigDecimal("1.50")));

		assertEquals(0L, D.l(null));
		assertEquals(0L, D.l(" "));
		assertEquals(12L, D.l(" 12 "));
		assertEquals(12L, D.l("12.0"));
		assertEquals(3L, D.l(3.7d));
		assertEquals(1L, D.l(Boolean.TRUE));
		assertEquals(5, D.i("5"));
		assertEquals(0, D.i(null));

		assertFalse(D.x(null));
		assertTrue(D.x("TRUE"));
		assertTrue(D.x("1"));
		assertTrue(D.x(2));
		assertFalse(D.x("0"));
		assertFalse(D.x("no"));

		Timestamp t = Timestamp.valueOf("2024-03-05 06:07:08");
		assertNull(D.t(null));
		assertNull(D.t(""));
		assertEquals(t, D.t("2024-03-05 06:07:08"));
		assertEquals(t, D.t(t.getTime()));
		assertEquals(t, D.t(new Date(t.getTime())));
		assertEquals(t, D.t(String.valueOf(t.getTime())));
		assertEquals(Timestamp.valueOf("2024-03-05 00:00:00"), D.t("2024-03-05"));
		assertEquals(Timestamp.valueOf("2024-03-05 06:07:08.5"), D.t("2024-03-05T06:07:08.5"));
		assertEquals("2024-03-05 06:07", D.format(t, "yyyy-MM-dd HH:mm"));

		assertNull(D.n(" "));
		assertEquals(6, D.n("6.0").intValue());

		RuntimeException r = new IllegalStateException();
		assertSame(r, D.e(r));
		RuntimeException wrapped = D.e(new IOException("disk"));
		assertTrue(wrapped instanceof IscBizException);
		assertEquals("disk", wrapped.getMessage());

		List<Integer> list = D.asList(1, 2);
		list.add(3);
		assertEquals(Arrays.asList(1, 2, 3), list);
	}

	@Test
	public void dbUtilOnH2() throws Exception {
		// MODE=MSSQLServer lets H2 accept the SELECT TOP 1 form used below.
		String url = "jdbc:h2:mem:ubase;MODE=MSSQLServer";
		try (Connection cn = DriverManager.getConnection(url)) {
			DbUtil.executeUpdate(cn, "CREATE TABLE t_ub (fid BIGINT NOT NULL PRIMARY KEY, fname VARCHAR(20), ftime TIMESTAMP, fnote CLOB)");
			List<Integer> types = D.asList(Types.BIGINT, Types.VARCHAR, Types.TIMESTAMP, Types.CLOB);
			// values are converted to the given types; a trailing ';' is accepted
			assertEquals(1, DbUtil.executeUpdate(cn, "INSERT INTO t_ub VALUES (?,?,?,?);",
					D.asList("1", "a", "2024-03-05 06:07:08", "long text"), types));
			// Each inner list is one row. Row 3 passes the int 7 for the VARCHAR column, which is
			// why fname reads back as the string "7" further down.
			int[] n = DbUtil.executeBatch(cn, "INSERT INTO t_ub VALUES (?,?,?,?)",
					Arrays.asList(D.asList(2L, "b", null, null), D.asList(3L, 7, new Date(0), null)), types);
			assertEquals(2, n.length);

			DataRow row = DbUtil.executeRow(cn, "SELECT TOP 1 fid, fname, ftime, fnote FROM t_ub WHERE fid = ?", D.asList(1L),
					D.asList(Types.BIGINT));
			assertEquals(1L, row.get("fid"));
			// FName finds the fname column, so the row matches column names regardless of case.
			assertEquals("a", row.get("FName"));
			// The CLOB comes back as its text. It is keyed in toMap by the schema field's own
			// name.
			assertEquals("long text", row.toMap().get(row.getSchema().getField("fnote").getName()));
			assertEquals(Timestamp.valueOf("2024-03-05 06:07:08"), row.getValue("ftime"));
			assertEquals(Types.BIGINT, row.getSchema().getField("fid").getSqlType());
			assertEquals("7", DbUtil.executeScalar(cn, "SELECT fname FROM t_ub WHERE fid = 3"));
			// A query that matches no row yields null, not an empty row.
			assertNull(DbUtil.executeRow(cn, "SELECT fid FROM t_ub WHERE fid = ?", D.asList(9L), D.asList(Types.BIGINT)));

			assertEquals(3L, DbUtil.executeCount(cn, "SELECT COUNT(*) FROM t_ub", NO_VALUES, NO_TYPES));
			// The listing query, with its ORDER BY and trailing ';', is turned into one that
			// counts its 3 rows.
			assertEquals(3L, D.l(DbUtil.executeScalar(cn, DbUtil.generateCountSql("SELECT fid FROM t_ub ORDER BY fid;"))));
			ObjectReader<DataRow> reader = DbUtil.executeQuery(cn, "SELECT fid FROM t_ub ORDER BY fid DESC", NO_VALUES, NO_TYPES, 10);
			assertEquals(3L, reader.read().get("fid"));
			// This runs while the reader is still open on the same connection.
			assertEquals(2, DbUtil.executeList(cn, "SELECT fid FROM t_ub WHERE fid > ?", D.asList(1), D.asList(Types.BIGINT)).size());
			DbUtil.close(reader);
			// After close the reader yields null instead of the next row, fid 2 in this descending
			// order.
			assertNull(reader.read());

			try {
				DbUtil.executeUpdate(cn, "INSERT INTO t_ub (fid) VALUES (?)", D.asList(1L), D.asList(Types.BIGINT));
				fail("duplicate key accepted");
			} catch (RuntimeException e) {
				// The duplicate-key check also takes the table name, so the same failure is not
				// reported for t_other.
				assertTrue(DbUtil.isPrimaryKeyDuplicated(e, "t_ub"));
				assertFalse(DbUtil.isPrimaryKeyDuplicated(e, "t_other"));
			}

			Table table = new Table(cn, "t_ub", ' ');
			assertEquals(4, table.getFieldCount());
			assertEquals("fid", table.getPrimaryKeyName());
			assertTrue(table.getField("FID").isPrimaryKey());
			assertEquals("string", table.getField("fname").getDataType().toString());
			// The text "5" becomes the long 5 for the BIGINT key column.
			assertEquals(5L, table.getField("fid").toSqlParam("5"));

			// close(cn, false) rolls back an open transaction before closing
			Connection tx = DriverManager.getConnection(url);
			tx.setAutoCommit(false);
			DbUtil.executeUpdate(tx, "DELETE FROM t_ub");
			DbUtil.close(tx, false);
			assertTrue(tx.isClosed());
			// The count read through cn is still 3, so the uncommitted DELETE did not survive the
			// close.
			assertEquals(3L, DbUtil.executeCount(cn, "SELECT COUNT(*) FROM t_ub", NO_VALUES, NO_TYPES));
		}
	}

	@Test
	public void graphOrderAndCycle() {
		Graph<String> g = new Graph<String>();
		g.addEdge("a", "b");
		g.addEdge("b", "c");
		g.addEdge("a", "c");
		g.addNode("d");
		// a and d have no incoming edges and come first. b follows a, and c follows both a and b.
		assertEquals(Arrays.asList("a", "d", "b", "c"), g.topSort());

		Graph<String> cycle = new Graph<String>();
		cycle.addEdge("x", "y");
		cycle.addEdge("y", "x");
		cycle.addNode("z");
		// the nodes on the cycle are left out, which callers detect by comparing the counts
		assertEquals(Arrays.asList("z"), cycle.topSort());
		// x and y are still counted as nodes, which gives 3 against the 1 sorted entry.
		assertEquals(3, cycle.getNodeCount());
	}
}
