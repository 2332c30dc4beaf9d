/*
 * Checks database links from start to finish. Links are saved as isc_database_link records through
 * ConnectorTestUtil, opened with ConnectionManager, then read for metadata and rows. A class-level
 * H2 in-memory database holds a T_ORDER table with two rows, and every link from saveLink points
 * at it by the same database name. H2 links open only while a resource licence is pushed, and each
 * push is matched by popResLicense. CurrentDB links open without one. The last two tests read
 * ConnectionConfig, the configuration cache, by id and by number.
 */
package kd.isc.iscb.platform.core.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.cache.data.ConnectionConfig;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;

/**
 * JDBC links: the free current database, an H2 database behind the licence check, and the
 * configuration cache.
 */
public class JdbcConnectionTest {

	/**
	 * DB_CLOSE_DELAY=-1 keeps the named in-memory database alive for the life of the JVM, so every
	 * link that opens its own connection sees the same T_ORDER table and its two rows.
	 */
	private static final String H2_DB = "mem:conn_test_src;DB_CLOSE_DELAY=-1";
	/**
	 * Opened once in the class setup and held in a static field for the whole run.
	 */
	private static Connection keepAlive;

	@BeforeClass
	public static void createSourceDatabase() throws Exception {
		keepAlive = DriverManager.getConnection("jdbc:h2:" + H2_DB, "sa", "");
		try (Statement st = keepAlive.createStatement()) {
			st.execute("CREATE TABLE T_ORDER (FID BIGINT PRIMARY KEY, FNUMBER VARCHAR(20))");
			st.execute("INSERT INTO T_ORDER VALUES (1, 'SO-1'), (2, 'SO-2')");
		}
	}

	/**
	 * Every type given here gets the same database_name, user and H2 database. The number also
	 * serves as the name and is what an error message quotes. Returns the saved record's id.
	 */
	private static long saveLink(String number, String type) {
		Map<String, Object> v = new HashMap<String, Object>();
		v.put("number", number);
		v.put("name", number);
		v.put("database_type", type);
		v.put("database_name", H2_DB);
		v.put("user", "sa");
		return ConnectorTestUtil.save("isc_database_link", v);
	}

	@Test
	public void nonFreeLinkIsRefusedAndFreeLinkPasses() {
		// With no licence pushed, opening an H2 link must throw IscBizException naming the link
		// number. The close is reached only if no refusal happens.
		long h2 = saveLink("H2_REFUSED", "H2");
		try {
			ConnectionManager.getConnection(h2).close();
			fail("a link of a licensed type must be refused without a licence");
		} catch (IscBizException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("H2_REFUSED"));
		}

		// CurrentDB opens with no licence, and its metadata list holds the platform's own table
		// under the lower-case key t_isc_database_link.
		long current = saveLink("CURRENT_DB", "CurrentDB");
		ConnectionWrapper cn = ConnectionManager.getConnection(current);
		try {
			assertTrue(cn.isFree());
			assertTrue(ConnectionManager.getMetaList(cn).containsKey("t_isc_database_link"));
		} finally {
			cn.close();
		}
	}

	@Test
	public void queryAndMetaListOfH2Link() {
		long h2 = saveLink("H2_SRC", "H2");
		// The pop sits in the outermost finally so that a failed assertion cannot leave the
		// licence pushed for the tests that follow.
		ConnectionManager.pushResLicense(true);
		try {
			ConnectionWrapper cn = ConnectionManager.getConnection(h2);
			try {
				Map<String, MetaType> metas = ConnectionManager.getMetaList(cn);
				// Here the key is T_ORDER in upper case, as H2 reports it. The table has two
				// columns, FID and FNUMBER.
				assertEquals(MetaType.TABLE, metas.get("T_ORDER"));
				assertEquals(2, ConnectionManager.getTable(cn, "T_ORDER").getFieldCount());

				List<Object> numbers = new ArrayList<Object>();
				ObjectReader<DataRow> reader = cn.executeQuery("SELECT FNUMBER FROM T_ORDER ORDER BY FID",
						Collections.emptyList(), Collections.<Integer> emptyList());
				try {
					for (DataRow row = reader.read(); row != null; row = reader.read()) {
						// The SQL selects FNUMBER but the row is read as fnumber, so the test
						// relies on DataRow lookup ignoring case. ORDER BY FID makes SO-1 come
						// first.
						numbers.add(row.get("fnumber"));
					}
				} finally {
					reader.close();
				}
				assertEquals(2, numbers.size());
				assertEquals("SO-1", numbers.get(0));
				// executeCount returns a long, so it is compared with 2L for the two inserted
				// rows.
				assertEquals(2L, cn.executeCount("SELECT FID FROM T_ORDER", Collections.emptyList(),
						Collections.<Integer> emptyList()));
			} finally {
				cn.close();
			}
		} finally {
			ConnectionManager.popResLicense();
		}
	}

	@Test
	public void cacheIsRefreshedAfterSave() {
		long id = saveLink("CACHED", "CurrentDB");
		// This first read fills the cache. The read after the save therefore shows whether saving
		// replaced the cached entry or left the old CurrentDB value.
		assertEquals("CurrentDB", ConnectionConfig.getConfig(id).getString("database_type"));

		DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, "isc_database_link");
		ConnectorTestUtil.save(obj, Collections.<String, Object> singletonMap("database_type", "H2"));

		assertEquals("H2", ConnectionConfig.getConfig(id).getString("database_type"));
		assertFalse(ConnectionConfig.getConfig(id).getString("database_type").equals("CurrentDB"));
	}

	/**
	 * A number that reads like another link's id still finds its own link, whichever is cached first.
	 */
	@Test
	public void aNumberLikeAnIdFindsItsOwnLink() {
		long first = saveLink("NUMBERED", "CurrentDB");
		// The second link's number is the first link's id as text; for example, id 1234 gives
		// number "1234". Lookup by id must still return the CurrentDB link, and lookup by number
		// must return the H2 one.
		long second = saveLink(String.valueOf(first), "H2");
		assertEquals("CurrentDB", ConnectionConfig.getConfig(first).getString("database_type"));
		assertEquals(second, ConnectionConfig.getByNumber(String.valueOf(first)).getLong("id"));
	}
}
