/*
 * Tests copying between the fixture's two tables through the DC_TRG trigger and the DC_SCHEMA
 * scheme. Source rows are reset before each test. The third row carries a city that VC_CITY cannot
 * convert, so runs end partly failed, with the failing row logged. The trigger APIs run
 * synchronously, push rows, or queue executions that DcFixture.waitForEnd polls. The scheme APIs
 * pull, transfer, push or execute rows directly.
 */
package kd.isc.iscb.platform.core.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.platform.core.cache.data.DataCopySchema;
import kd.isc.iscb.platform.core.dc.e.ExecutionLogRedoJob;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.dt.D;

/**
 * A trigger's copy between two tables of this platform's database, its failed row and the redo of
 * that row, and each kind of the trigger and scheme APIs.
 */
public class DataCopyTest {

	@BeforeClass
	public static void setUp() throws Exception {
		DcFixture.init();
	}

	/**
	 * The third row's city has no conversion.
	 */
	private static void threeRows(String badCity) throws Exception {
		// Source rows for ids 1 to 3. Cities are converted by VC_CITY, which knows 北京 and 上海 from
		// the fixture.
		DcFixture.resetTables(new Object[] { 1L, "C1", "Anna", "北京" }, new Object[] { 2L, "C2", "Bob", "上海" },
				new Object[] { 3L, "C3", "Carl", badCity });
	}

	@Test
	public void triggerCopiesRowsLogsTheBadOneAndRedoesIt() throws Exception {
		// This test adds 杭州 to the rule later, so the other tests use 广州 to keep their third row
		// failing.
		threeRows("杭州");
		// Under ResumeOnError the bad row does not stop the run: 2 rows succeed, 1 fails, and the
		// state is P.
		Map<String, Object> result = DataCopyOpenApi.syncExecute("DC_TRG", null);
		assertEquals("P", result.get("state"));
		assertEquals(2, D.i(result.get("success_count")));
		assertEquals(1, D.i(result.get("failed_count")));
		List<DataRow> rows = DcFixture.query("SELECT FCODE, FCITY FROM TDC_TAR ORDER BY FCODE");
		assertEquals(2, rows.size());
		assertEquals("BJ", rows.get(0).get("fcity"));
		assertEquals("SH", rows.get(1).get("fcity"));

		// Only the failed row is logged. fjudgefields carries its candidate key C3, and the
		// message names the unconvertible city.
		List<DataRow> logs = DcFixture.query("SELECT FID, FSTATE, FJUDGEFIELDS, FMESSAGE FROM t_isc_data_copy_exec_log WHERE fdata_copy_execution=?",
				result.get("id"));
		assertEquals(1, logs.size());
		assertEquals("C3", logs.get(0).get("fjudgefields"));
		assertTrue(D.s(logs.get(0).get("fmessage")).contains("杭州"));

		// the missing value is added to the rule; the redo copies the logged row
		DynamicObject vc = BusinessDataServiceHelper.loadSingle(DcFixture.rule, "isc_value_conver_rule");
		// The rule is changed and saved before the redo, so the redo converts the city to HZ.
		DcFixture.addPair(vc, "杭州", "HZ");
		SaveServiceHelper.save(new DynamicObject[] { vc });
		// Runs the redo job inline for the logged row's id, which turns the log to S and writes
		// C3.
		new ExecutionLogRedoJob(new ArrayList<Object>(Collections.singletonList(logs.get(0).get("fid")))).run();
		assertEquals("S", DcFixture.query("SELECT FSTATE FROM t_isc_data_copy_exec_log WHERE fid=?", logs.get(0).get("fid"))
				.get(0).get("fstate"));
		assertEquals("HZ", DcFixture.query("SELECT FCITY FROM TDC_TAR WHERE FCODE='C3'").get(0).get("fcity"));
	}

	@Test
	public void triggerApiKinds() throws Exception {
		// Uses 广州, so the later run that reads the table still has one failing row.
		threeRows("广州");
		// synchronous push of given rows: inserted, or updated by the candidate key
		Map<String, Object> pushed = DataCopyOpenApi.syncExecuteByPushData("DC_TRG",
				Arrays.asList(DcFixture.map("fid", 9L, "fcode", "C9", "fname", "Nina", "fcity", "上海")));
		// A pushed row is converted like a read one: 上海 becomes SH.
		assertEquals("S", pushed.get("state"));
		assertEquals("SH", DcFixture.query("SELECT FCITY FROM TDC_TAR WHERE FCODE='C9'").get(0).get("fcity"));

		// asynchronous kinds queue an execution that the job engine runs
		Map<String, Object> queued = DataCopyOpenApi.start(DcFixture.trigger,
				Arrays.asList(DcFixture.map("fid", 9L, "fcode", "C9", "fname", "Nina2", "fcity", "北京")));
		assertEquals("S", DcFixture.waitForEnd(queued.get("id")));
		assertEquals("BJ", DcFixture.query("SELECT FCITY FROM TDC_TAR WHERE FCODE='C9'").get(0).get("fcity"));
		// Still one C9 row, so the queued copy updated it by its candidate key.
		assertEquals(1, DcFixture.query("SELECT FID FROM TDC_TAR WHERE FCODE='C9'").size());

		// With no rows given, the trigger reads the source table, where the 广州 row fails and
		// leaves state P.
		Map<String, Object> byId = DataCopyOpenApi.doCopyByTriggerId(DcFixture.trigger, null, null, null);
		assertEquals("P", DcFixture.waitForEnd(byId.get("id")));
	}

	@Test
	public void schemaApiKinds() throws Exception {
		threeRows("广州");
		// Pulls at most 2 converted rows without writing the target, as the empty TDC_TAR below
		// shows.
		List<Map<String, Object>> pulled = DataCopyOpenApi.pullBySchema("DC_SCHEMA", null, 2, true);
		assertEquals(2, pulled.size());
		assertEquals("BJ", pulled.get(0).get("fcity"));
		assertEquals(0, DcFixture.query("SELECT FID FROM TDC_TAR").size());

		// Converts the given row only; the result carries the converted city.
		List<Map<String, Object>> transferred = DataCopyOpenApi.transferBySchema("DC_SCHEMA",
				Arrays.asList(DcFixture.map("fcode", "T1", "fname", "Tom", "fcity", "上海")));
		assertEquals("SH", transferred.get(0).get("fcity"));

		// Writes the pushed row to the target and marks it with $action INSERT.
		List<Map<String, Object>> pushed = DataCopyOpenApi.pushBySchema("DC_SCHEMA",
				Arrays.asList(DcFixture.map("fcode", "P1", "fname", "Pia", "fcity", "北京")), false);
		assertEquals("INSERT", pushed.get(0).get("$action"));

		// With ignoreError true, all 3 source rows come back and the 广州 row is marked FAILED
		// instead of raising.
		List<Map<String, Object>> executed = DataCopyOpenApi.executeBySchema("DC_SCHEMA", null, 1000, true);
		assertEquals(3, executed.size());
		assertEquals("FAILED", executed.get(2).get("$action"));
		// With ignoreError false, the same failing row raises an exception whose message holds the
		// city.
		try {
			DataCopyOpenApi.executeBySchema("DC_SCHEMA", null, 1000, false);
			fail("a failed row is raised without ignoreError");
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("广州"));
		}
		// 3 rows: P1 from the push, plus C1 and C2, which both executions wrote by candidate key;
		// C3 never reaches the target.
		assertEquals(3, DcFixture.query("SELECT FID FROM TDC_TAR").size());
	}

	/**
	 * A filter on an empty list reads no row instead of failing on "in ()".
	 */
	@Test
	public void anEmptyListFilterReadsNoRow() throws Exception {
		threeRows("广州");
		DynamicObject dc = BusinessDataServiceHelper.loadSingle(DcFixture.schema, "isc_data_copy");
		// An "in" filter whose fixed value is an empty list.
		DynamicObject filter = dc.getDynamicObjectCollection("filter_entries").addNew();
		filter.set("filter_column", "fcode");
		filter.set("filter_compare", "in");
		filter.set("filter_value_fixed", "[]");
		// The scheme is saved with the filter and evicted from the cache, so the pull below reads
		// the new version.
		SaveServiceHelper.save(new DynamicObject[] { dc });
		CacheableObjectManager.remove(DataCopySchema.class, DcFixture.schema);
		try {
			assertEquals(0, DataCopyOpenApi.pullBySchema("DC_SCHEMA", null, 10, false).size());
		} finally {
			// The filter rows are deleted and the cached scheme evicted again, so later tests read
			// the scheme without the filter.
			DcFixture.update("DELETE FROM t_iscb_data_copy_filter WHERE fid = ?", DcFixture.schema);
			CacheableObjectManager.remove(DataCopySchema.class, DcFixture.schema);
		}
	}
}
