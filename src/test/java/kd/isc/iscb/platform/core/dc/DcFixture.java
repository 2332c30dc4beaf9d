/*
 * Builds the shared data copy fixture once per JVM and offers SQL and save helpers to the tests.
 * init creates the two tables and saves, in this order, a CurrentDB link and data source, the
 * table schemas, the value conversion rule, the scheme and its trigger. It keeps their ids in
 * static fields for the tests. Schemas depend on dataSource as their group, so saveMeta only gives
 * a usable schema after init has set it. Queries run on the ISCB route, and the wait helpers poll
 * a state column every 100 ms.
 */
package kd.isc.iscb.platform.core.dc;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

/**
 * One machine's set-up for the data copy tests: a source and a target table in this platform's
 * database, reached through the free current-database connection type; metadata schemas for both;
 * a scheme mapping code, name and city (the city through the value conversion rule VC_CITY); a
 * trigger DC_TRG.
 */
public final class DcFixture {

	/**
	 * Ids saved by init. They stay 0 until init has run.
	 */
	public static long dataSource;
	public static long srcMeta;
	public static long tarMeta;
	public static long rule;
	public static long schema;
	public static long trigger;

	/**
	 * Set only after every save in init has succeeded, so a failed init is tried again by the next
	 * caller.
	 */
	private static boolean ready;

	/**
	 * Synchronized, so concurrent callers wait and the objects are saved at most once per JVM.
	 */
	public static synchronized void init() throws Exception {
		if (ready) {
			return;
		}
		// IF NOT EXISTS lets the tables survive from an earlier run; resetTables empties them.
		execute("CREATE TABLE IF NOT EXISTS TDC_SRC (FID BIGINT PRIMARY KEY, FCODE VARCHAR(20), FNAME VARCHAR(50), FCITY VARCHAR(20))",
				"CREATE TABLE IF NOT EXISTS TDC_TAR (FID BIGINT PRIMARY KEY, FCODE VARCHAR(20), FNAME VARCHAR(50), FCITY VARCHAR(20))");
		// One data source serves as both source and target of the scheme.
		long link = save("isc_database_link", map("number", "DC_CUR", "name", "DC_CUR", "database_type", "CurrentDB"));
		dataSource = save("isc_data_source", map("number", "DS_CUR", "name", "DS_CUR", "dblink", link));
		srcMeta = saveMeta("TDC_SRC", "fid", "fid", "fcode", "fname", "fcity");
		tarMeta = saveMeta("TDC_TAR", "fid", "fid", "fcode", "fname", "fcity");

		DynamicObject vc = BusinessDataServiceHelper.newDynamicObject("isc_value_conver_rule");
		set(vc, map("number", "VC_CITY", "name", "VC_CITY", "enable", "1", "source_data_schema", srcMeta));
		// Only these two cities convert; any other city makes a copied row fail.
		addPair(vc, "北京", "BJ");
		addPair(vc, "上海", "SH");
		rule = saveObject(vc);

		DynamicObject dc = BusinessDataServiceHelper.newDynamicObject("isc_data_copy");
		set(dc, map("number", "DC_SCHEMA", "name", "DC_SCHEMA", "enable", "1", "mode", "ResumeOnError", "source_schema",
				srcMeta, "target_schema", tarMeta, "data_source", dataSource, "data_target", dataSource));
		// fcode is the candidate key, which is how copies and comparisons match target rows.
		DynamicObjectCollection m = dc.getDynamicObjectCollection("mapping_entries");
		set(m.addNew(), map("mapping_src_column", "fcode", "mapping_tar_column", "fcode", "candidate_key", "1"));
		set(m.addNew(), map("mapping_src_column", "fname", "mapping_tar_column", "fname"));
		set(m.addNew(), map("mapping_src_column", "fcity", "mapping_tar_column", "fcity", "value_conver_rule", rule));
		schema = saveObject(dc);
		// The trigger numbered DC_TRG, which the tests run by that number.
		trigger = save("isc_data_copy_trigger", map("number", "DC_TRG", "name", "DC_TRG", "enable", "1", "data_copy", schema));
		ready = true;
	}

	/**
	 * Adds a source/target value pair without saving; the caller saves the rule.
	 */
	static void addPair(DynamicObject vc, String src, String tar) {
		set(vc.getDynamicObjectCollection("mapping_entryentity").addNew(), map("src_value", src, "tar_value", tar));
	}

	/**
	 * A TABLE metadata schema of the data source with the given primary key and columns.
	 */
	public static long saveMeta(String table, String pk, String... columns) {
		// The group is dataSource, so a call made before init assigns the schema to id 0.
		DynamicObject meta = BusinessDataServiceHelper.newDynamicObject("isc_metadata_schema");
		set(meta, map("number", table, "name", table, "type", "TABLE", "table_name", table, "group", dataSource));
		DynamicObjectCollection props = meta.getDynamicObjectCollection("prop_entryentity");
		// The primary key column must also appear in columns, or no column is marked as the key.
		for (String p : columns) {
			set(props.addNew(), map("prop_name", p, "data_type", "simple", "is_primary_key", pk.equals(p) ? "1" : "0"));
		}
		return saveObject(meta);
	}

	/**
	 * Source rows (id, code, name, city); both tables are emptied first.
	 */
	public static void resetTables(Object[]... rows) throws Exception {
		// Each row is bound to four placeholders, so it must hold id, code, name and city in that
		// order.
		execute("DELETE FROM TDC_SRC", "DELETE FROM TDC_TAR");
		for (Object[] r : rows) {
			update("INSERT INTO TDC_SRC (FID, FCODE, FNAME, FCITY) VALUES (?, ?, ?, ?)", r);
		}
	}

	/**
	 * The end state of a queued execution, once the job engine has run it.
	 */
	public static String waitForEnd(Object executionId) throws InterruptedException {
		// Polls up to 300 times, 100 ms apart (about 30 s). C, W and R count as unfinished; any
		// other state ends the wait. A missing execution row throws, and running out of time gives
		// "timeout".
		for (int i = 0; i < 300; i++) {
			String state = D.s(query("SELECT FSTATE FROM t_isc_data_copy_execution WHERE fid=?", executionId).get(0)
					.get("fstate"));
			if (!"C".equals(state) && !"W".equals(state) && !"R".equals(state)) {
				return state;
			}
			Thread.sleep(100);
		}
		return "timeout";
	}

	public static void update(String sql, Object... values) {
		// Binds the values in order to the statement's placeholders on the ISCB route.
		DbUtil.executeUpdate("ISCB", sql, Arrays.asList(values), null);
	}

	/**
	 * Reads fstate from the query (one argument) until it is one of the states (at most 30 s); the
	 * last state read.
	 */
	public static String waitFor(String sql, long arg, String... states) throws InterruptedException {
		// The loop ends at the deadline. A missing row reads as null, and a state that never
		// matches is returned as is, so callers must check it.
		long deadline = System.currentTimeMillis() + 30_000;
		String s = null;
		while (System.currentTimeMillis() < deadline) {
			List<DataRow> rows = query(sql, arg);
			s = rows.isEmpty() ? null : D.s(rows.get(0).get("fstate"));
			for (String expected : states) {
				if (expected.equals(s)) {
					return s;
				}
			}
			Thread.sleep(100);
		}
		return s;
	}

	public static List<DataRow> query(String sql, Object... values) {
		// The connection is closed in finally, even when the query throws.
		Connection cn = TX.getConnection("ISCB", true);
		try {
			return DbUtil.executeList(cn, sql, Arrays.asList(values), null);
		} finally {
			DbUtil.close(cn);
		}
	}

	public static void execute(String... sqls) throws Exception {
		// Runs the statements in order on one Statement. The first failure stops the rest, and the
		// connection is closed either way.
		Connection cn = TX.getConnection("ISCB", false);
		try (Statement st = cn.createStatement()) {
			for (String sql : sqls) {
				st.execute(sql);
			}
		} finally {
			DbUtil.close(cn, true);
		}
	}

	/**
	 * Pairs into a HashMap. An odd count throws ArrayIndexOutOfBoundsException, a non-string key
	 * throws ClassCastException, and a repeated key keeps its last value.
	 */
	public static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new HashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	private static void set(DynamicObject obj, Map<String, Object> values) {
		for (Map.Entry<String, Object> e : values.entrySet()) {
			obj.set(e.getKey(), e.getValue());
		}
	}

	/**
	 * Creates a new object of the entity, sets the values and returns the saved id.
	 */
	public static long save(String entity, Map<String, Object> values) {
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
		set(obj, values);
		return saveObject(obj);
	}

	/**
	 * Saves one object and converts the first element of the save result to a long.
	 */
	static long saveObject(DynamicObject obj) {
		return D.l(SaveServiceHelper.save(new DynamicObject[] { obj })[0]);
	}
}
