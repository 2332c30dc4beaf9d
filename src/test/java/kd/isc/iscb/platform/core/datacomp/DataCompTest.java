/*
 * Tests of the data comparison service on the fixture's copy scheme, which moves rows from the
 * source table into TDC_TAR. setUp saves two comparisons once for the class: DCOMP matches on
 * fcode and also compares fname through its ts_expr, and DCOMP_AUTO checks only that fcode exists
 * and compensates by itself. Each test first loads the source rows it needs through
 * DcFixture.resetTables and then adds any target rows by SQL. Tests that need other settings save
 * their own comparison under a new number. Results are read from the reply map of DataCompOpenApi
 * and from the execution and detail tables the runs write.
 */
package kd.isc.iscb.platform.core.datacomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.dc.DcFixture;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.dt.D;

/**
 * A comparison of the fixture's scheme that finds a row missing in the target and a row that
 * differs there, and its compensation, which copies both again.
 */
public class DataCompTest {

	@BeforeClass
	public static void setUp() throws Exception {
		// The fixture is set up before anything else, because both comparisons below refer to its
		// copy scheme through DcFixture.schema.
		DcFixture.init();
		DynamicObject comp = BusinessDataServiceHelper.newDynamicObject("isc_data_comp");
		// CheckUpdate compares fcode and fname, and the ts_expr decides whether a found target row
		// is in sync: names that differ as strings, such as 'Anna' and 'Anne', count as one row
		// not in sync.
		Map<String, Object> values = DcFixture.map("number", "DCOMP", "name", "DCOMP", "enable", "1", "strategy", "CheckUpdate",
				"data_copy", DcFixture.schema, "src_field", "fcode,fname", "tar_field", "fcode,fname",
				"ts_expr", "String(src.fname) == String(tar.fname)");
		for (Map.Entry<String, Object> e : values.entrySet()) {
			comp.set(e.getKey(), e.getValue());
		}
		SaveServiceHelper.save(new DynamicObject[] { comp });
		DynamicObject auto = BusinessDataServiceHelper.newDynamicObject("isc_data_comp");
		// DCOMP_AUTO matches on fcode alone, so a differing name is never reported, and
		// auto_compensate set to 1 makes the submitted job copy the missing rows itself.
		for (Map.Entry<String, Object> e : DcFixture.map("number", "DCOMP_AUTO", "name", "DCOMP_AUTO", "enable", "1",
				"strategy", "CheckExist", "data_copy", DcFixture.schema, "src_field", "fcode", "tar_field", "fcode",
				"auto_compensate", "1").entrySet()) {
			auto.set(e.getKey(), e.getValue());
		}
		SaveServiceHelper.save(new DynamicObject[] { auto });
	}

	@SuppressWarnings("unchecked")
	@Test
	public void findsMissingAndChangedRowsAndCompensates() throws Exception {
		// The source holds C1 and C2, and the target then gets only C1, under a different name, so
		// C2 is missing and C1 differs.
		DcFixture.resetTables(new Object[] { 1L, "C1", "Anna", "北京" }, new Object[] { 2L, "C2", "Bob", "上海" });
		DcFixture.update("INSERT INTO TDC_TAR (FID, FCODE, FNAME, FCITY) VALUES (11, 'C1', 'Anne', 'BJ')");

		// The whole reply is passed as the assertion message, so a failed run shows what came
		// back.
		Map<String, Object> result = DataCompOpenApi.syncDoComp("DCOMP", null);
		assertEquals(result.toString(), Boolean.TRUE, result.get("success"));
		Map<String, Object> exe = (Map<String, Object>) result.get("execution");
		// Both source rows are read; C2 is counted as missing from the target and C1 as not in
		// sync, because 'Anna' and 'Anne' differ under ts_expr.
		assertEquals(2, D.i(exe.get("source_count")));
		assertEquals(1, D.i(exe.get("tar_no_exist_count")));
		assertEquals(1, D.i(exe.get("tar_no_syn_count")));
		long exeId = D.l(exe.get("id"));
		// One detail row is written per difference, two here, and each is linked to its execution
		// through fdata_comp_exe.
		List<DataRow> det = DcFixture.query("SELECT FSRC_PK FROM t_isc_data_comp_exe_det WHERE fdata_comp_exe=? ORDER BY FSRC_PK", exeId);
		assertEquals(2, det.size());

		// Compensating the execution handles every detail it holds; the reply is keyed by the
		// execution id as a string.
		Map<String, Object> comp = DataCompOpenApi.compensateExecution(Collections.singletonList(exeId));
		assertTrue(comp.toString(), D.x(((Map<String, Object>) comp.get(D.s(exeId))).get("success")));
		// Two target rows afterwards, with the source names, show that C1 was overwritten rather
		// than added a second time, and that C2 was added.
		List<DataRow> tar = DcFixture.query("SELECT FCODE, FNAME FROM TDC_TAR ORDER BY FCODE");
		assertEquals(2, tar.size());
		assertEquals("Anna", tar.get(0).get("fname"));
		assertEquals("Bob", tar.get(1).get("fname"));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void compensatesAChosenDifferenceOnlyOnce() throws Exception {
		// With one source row and no target row inserted, the run should leave exactly one detail,
		// C1 missing, which get(0) below depends on.
		DcFixture.resetTables(new Object[] { 1L, "C1", "Anna", "北京" });
		Map<String, Object> exe = (Map<String, Object>) DataCompOpenApi.syncDoComp("DCOMP", null).get("execution");
		long detId = D.l(DcFixture.query("SELECT FID FROM t_isc_data_comp_exe_det WHERE fdata_comp_exe=?", exe.get("id"))
				.get(0).get("fid"));

		// Only the chosen detail is compensated; its result sits under the detail id as a string.
		Map<String, Object> result = DataCompOpenApi.compensateByExeDetail(Collections.singletonList(detId));
		assertTrue(result.toString(), D.x(((Map<String, Object>) result.get(D.s(detId))).get("success")));
		assertEquals("C1", DcFixture.query("SELECT FCODE FROM TDC_TAR").get(0).get("fcode"));
		// A second compensation of the same detail has to be refused with an IllegalStateException
		// carrying the checked text; a quiet success reaches fail.
		try {
			DataCompOpenApi.compensateByExeDetail(Collections.singletonList(detId));
			fail("a compensated difference was compensated again");
		} catch (IllegalStateException e) {
			assertTrue(e.getMessage().contains("已补偿成功"));
		}
	}

	@SuppressWarnings("unchecked")
	@Test
	public void dataScopeLimitsTheComparedRows() throws Exception {
		// A separate comparison gets the data_scope entry, so the class-wide comparisons stay
		// unscoped.
		DynamicObject comp = BusinessDataServiceHelper.newDynamicObject("isc_data_comp");
		for (Map.Entry<String, Object> e : DcFixture.map("number", "DCOMP_SCOPE", "name", "DCOMP_SCOPE", "enable", "1",
				"strategy", "CheckExist", "data_copy", DcFixture.schema, "src_field", "fcode", "tar_field", "fcode").entrySet()) {
			comp.set(e.getKey(), e.getValue());
		}
		// The scope row keeps only source rows whose fcode equals the fixed value C2.
		DynamicObject scope = comp.getDynamicObjectCollection("data_scope").addNew();
		scope.set("filter_column", "fcode");
		scope.set("filter_compare", "=");
		scope.set("filter_value_fixed", "C2");
		SaveServiceHelper.save(new DynamicObject[] { comp });
		DcFixture.resetTables(new Object[] { 1L, "C1", "Anna", "北京" }, new Object[] { 2L, "C2", "Bob", "上海" });

		// Of the source rows C1 and C2 only C2 passes the filter, so one row is read and, with
		// nothing in the target, one is missing.
		Map<String, Object> result = DataCompOpenApi.syncDoComp("DCOMP_SCOPE", null);
		Map<String, Object> exe = (Map<String, Object>) result.get("execution");
		assertEquals(result.toString(), 1, D.i(exe.get("source_count")));
		assertEquals(1, D.i(exe.get("tar_no_exist_count")));
	}

	/**
	 * Two target rows of one key make the row counts equal; the other source key is still missing.
	 */
	@SuppressWarnings("unchecked")
	@Test
	public void aKeyHeldTwiceInTheTargetHidesNoMissingRow() throws Exception {
		// Source C1 and C2 against target C1 twice gives two rows on each side; a count of rows
		// alone would see nothing missing, yet C2 still has to be reported.
		DynamicObject comp = BusinessDataServiceHelper.newDynamicObject("isc_data_comp");
		set(comp, DcFixture.map("number", "DCOMP_EXIST", "name", "DCOMP_EXIST", "enable", "1", "strategy", "CheckExist",
				"data_copy", DcFixture.schema, "src_field", "fcode", "tar_field", "fcode"));
		SaveServiceHelper.save(new DynamicObject[] { comp });
		DcFixture.resetTables(new Object[] { 1L, "C1", "Anna", "北京" }, new Object[] { 2L, "C2", "Bob", "上海" });
		DcFixture.update("INSERT INTO TDC_TAR (FID, FCODE, FNAME, FCITY) VALUES (11, 'C1', 'Anna', 'BJ'), (12, 'C1', 'Anna', 'BJ')");

		Map<String, Object> exe = (Map<String, Object>) DataCompOpenApi.syncDoComp("DCOMP_EXIST", null).get("execution");
		assertEquals(exe.toString(), 1, D.i(exe.get("tar_no_exist_count")));
	}

	/**
	 * Submitted as a job; the comparison checks existence only and compensates by itself.
	 */
	@Test
	public void jobFindsMissingRowsAndCompensatesThemItself() throws Exception {
		DcFixture.resetTables(new Object[] { 1L, "C1", "Anna", "北京" }, new Object[] { 2L, "C2", "Bob", "上海" });
		DcFixture.update("INSERT INTO TDC_TAR (FID, FCODE, FNAME, FCITY) VALUES (11, 'C1', 'Anne', 'BJ')");

		// doComp submits a job and returns only the execution number, so the test waits for the
		// job by reading the execution table.
		Map<String, Object> result = DataCompOpenApi.doComp("DCOMP_AUTO", null);
		assertEquals(result.toString(), Boolean.TRUE, result.get("success"));
		String number = D.s(result.get("executionNumber"));
		List<DataRow> exe = null;
		// Polls at most 100 times, 100 ms apart, until fexecute_count passes 1; if it never does,
		// the assertions below run against the last row read.
		for (int i = 0; i < 100; i++) {
			exe = DcFixture.query("SELECT FSTATE, FTAR_NO_EXIST_COUNT, FEXECUTE_COUNT FROM t_isc_data_comp_exe WHERE FNUMBER=?", number);
			if (D.l(exe.get(0).get("fexecute_count")) > 1) {
				break;
			}
			Thread.sleep(100);
		}
		// Existence only: C1 is present despite its name, so only C2 is missing, and the
		// compensation adds C2 while leaving 'Anne' as it was.
		assertEquals("P", exe.get(0).get("fstate"));
		assertEquals(1, D.i(exe.get(0).get("ftar_no_exist_count")));
		List<DataRow> tar = DcFixture.query("SELECT FCODE, FNAME FROM TDC_TAR ORDER BY FCODE");
		assertEquals(2, tar.size());
		assertEquals("Anne", tar.get(0).get("fname"));
		assertEquals("Bob", tar.get(1).get("fname"));
	}

	/**
	 * A numeric candidate key held twice in the source is reported as a duplicate, which fails the
	 * run.
	 */
	@Test
	public void repeatedNumericKeyInTheSourceIsADuplicate() throws Exception {
		// Key 5 is in source rows 1 and 2; the run is expected to end in state F with a missing
		// count of 0.
		Map<String, Object> exe = compareNumericKeys("(1, 5, 'A'), (2, 5, 'B'), (3, 6, 'C')", "DCOMP_NUM", "CheckExist", "fnum");
		assertEquals(exe.toString(), "F", exe.get("state"));
		assertEquals(0, D.i(exe.get("tar_no_exist_count")));
	}

	/**
	 * An INT key in the source finds the same number held as BIGINT in the target.
	 */
	@Test
	public void numericKeysOfOtherTypesStillMatch() throws Exception {
		// Source (5, A) and (6, X) against target (5, A) and (6, C): key 6 is found even though
		// INT meets BIGINT, so nothing is missing, and its name differs, so one row is not in
		// sync.
		Map<String, Object> exe = compareNumericKeys("(1, 5, 'A'), (3, 6, 'X')", "DCOMP_NUMU", "CheckUpdate", "fnum,fname");
		assertEquals(exe.toString(), 0, D.i(exe.get("tar_no_exist_count")));
		assertEquals(1, D.i(exe.get("tar_no_syn_count")));
	}

	/**
	 * Copy scheme for the numeric tables, null until compareNumericKeys first saves it and then
	 * reused by every later call in the class.
	 */
	private static Object numScheme;

	/**
	 * Runs a new comparison of the given strategy and fields on a scheme whose candidate key is a
	 * number: INT in the source table (the given rows), BIGINT in the target, which holds (5, A)
	 * and (6, C).
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> compareNumericKeys(String sourceRows, String number, String strategy, String fields)
			throws Exception {
		// Both tables are created if absent and emptied on each call, so the source holds only the
		// given rows and the target always holds keys 5 and 6; sourceRows goes into the INSERT as
		// literal SQL value tuples.
		DcFixture.execute("CREATE TABLE IF NOT EXISTS TDC_NSRC (FID BIGINT PRIMARY KEY, FNUM INT, FNAME VARCHAR(50))",
				"CREATE TABLE IF NOT EXISTS TDC_NTAR (FID BIGINT PRIMARY KEY, FNUM BIGINT, FNAME VARCHAR(50))", "DELETE FROM TDC_NSRC",
				"DELETE FROM TDC_NTAR", "INSERT INTO TDC_NSRC VALUES " + sourceRows,
				"INSERT INTO TDC_NTAR VALUES (11, 5, 'A'), (12, 6, 'C')");
		// The scheme is saved once; fnum is its candidate key, which is the column the tests
		// expect rows to be matched on.
		if (numScheme == null) {
			DynamicObject dc = BusinessDataServiceHelper.newDynamicObject("isc_data_copy");
			set(dc, DcFixture.map("number", "DC_NUM", "name", "DC_NUM", "enable", "1", "mode", "ResumeOnError", "source_schema",
					DcFixture.saveMeta("TDC_NSRC", "fid", "fid", "fnum", "fname"), "target_schema",
					DcFixture.saveMeta("TDC_NTAR", "fid", "fid", "fnum", "fname"), "data_source", DcFixture.dataSource,
					"data_target", DcFixture.dataSource));
			set(dc.getDynamicObjectCollection("mapping_entries").addNew(),
					DcFixture.map("mapping_src_column", "fnum", "mapping_tar_column", "fnum", "candidate_key", "1"));
			set(dc.getDynamicObjectCollection("mapping_entries").addNew(),
					DcFixture.map("mapping_src_column", "fname", "mapping_tar_column", "fname"));
			// save returns the saved objects, and the first one is kept as the scheme.
			numScheme = SaveServiceHelper.save(new DynamicObject[] { dc })[0];
		}
		// A new comparison is saved on each call, so every caller passes a number not used before.
		DynamicObject comp = BusinessDataServiceHelper.newDynamicObject("isc_data_comp");
		set(comp, DcFixture.map("number", number, "name", number, "enable", "1", "strategy", strategy, "data_copy", numScheme,
				"src_field", fields, "tar_field", fields, "ts_expr", "String(src.fname) == String(tar.fname)"));
		SaveServiceHelper.save(new DynamicObject[] { comp });
		// Only the execution map is returned and the reply's success flag is left unchecked, so a
		// caller can still inspect a run that failed.
		return (Map<String, Object>) DataCompOpenApi.syncDoComp(number, null).get("execution");
	}

	private static void set(DynamicObject obj, Map<String, Object> values) {
		for (Map.Entry<String, Object> e : values.entrySet()) {
			obj.set(e.getKey(), e.getValue());
		}
	}
}
