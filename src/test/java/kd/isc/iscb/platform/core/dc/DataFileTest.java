/*
 * Tests data files for the fixture's scheme. An export job writes the scheme's converted rows to
 * an XLSX file in the file service, and a CSV text is read, written back, turned into an XLSX file
 * and imported through an import job. SheetDataWriteHelper is also checked for placing nested
 * entries on rows that do not overlap, in its flattened mode and in its default mode. Jobs are
 * restored from JSON parameters and run inline, and their results are read from the job summary.
 */
package kd.isc.iscb.platform.core.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.fileservice.FileServiceFactory;
import kd.isc.iscb.platform.core.dc.f.DataFileUtils;
import kd.isc.iscb.platform.core.dc.f.e.ExportDataFileJob;
import kd.isc.iscb.platform.core.dc.f.i.ImportDataFileJob;
import kd.isc.iscb.platform.core.dc.f.script.a.ReadCSVFnc;
import kd.isc.iscb.platform.core.dc.f.script.a.ReadXLSXFnc;
import kd.isc.iscb.platform.core.dc.f.script.a.WriteCSVFnc;
import kd.isc.iscb.platform.core.dc.f.script.a.WriteXLSXFnc;
import kd.isc.iscb.platform.core.dc.f.t.excel.SheetDataWriteHelper;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.misc.Json;

/**
 * The fixture's scheme exported to an XLSX file, and a CSV text imported through an XLSX file.
 */
public class DataFileTest {

	@BeforeClass
	public static void setUp() throws Exception {
		DcFixture.init();
	}

	@SuppressWarnings("unchecked")
	@Test
	public void exportWritesTheMappedRows() throws Exception {
		DcFixture.resetTables(new Object[] { 1L, "C1", "Anna", "北京" }, new Object[] { 2L, "C2", "Bob", "上海" });
		// Restores the export job from JSON holding the scheme id and the file name, then runs it
		// on this thread.
		Job job = ExportDataFileJob.FACTORY.restore("export",
				Json.toString(DcFixture.map("schema", DcFixture.schema, "file_name", "tdc.xlsx")));
		job.run();
		// The summary is expected to contain the file's path from its first '/' on; any earlier
		// '/' in the summary would break this cut.
		String url = job.getJobSummary().substring(job.getJobSummary().indexOf('/'));
		byte[] content;
		try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url)) {
			content = in.readAllBytes();
		}
		// The rows read back show the export went through the mapping: cities appear already
		// converted.
		List<Map<String, Object>> rows = (List<Map<String, Object>>) new ReadXLSXFnc().call(null, new Object[] { content });
		assertEquals(2, rows.size());
		assertEquals("C1", rows.get(0).get("fcode"));
		assertEquals("BJ", rows.get(0).get("fcity"));
		assertEquals("SH", rows.get(1).get("fcity"));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void csvRowsAreImportedThroughAnXlsxFile() throws Exception {
		// No rows are given, so both tables end up empty.
		DcFixture.resetTables();
		// One header and one data row with CRLF endings. The name field quotes a comma and doubles
		// its inner quotes.
		String csv = "fcode,fname,fcity\r\nC9,\"Li, \"\"Lei\"\"\",北京\r\n";
		List<Map<String, Object>> rows = (List<Map<String, Object>>) new ReadCSVFnc().call(null, new Object[] { csv });
		assertEquals("Li, \"Lei\"", rows.get(0).get("fname"));
		// Writing the parsed rows back must give exactly the same text, quoting and line endings
		// included.
		assertEquals(csv, new String((byte[]) new WriteCSVFnc().call(null, new Object[] { rows }), StandardCharsets.UTF_8));

		byte[] xlsx = (byte[]) new WriteXLSXFnc().call(null, new Object[] { rows });
		// The import job reads from the file service, so the XLSX bytes are uploaded first and the
		// job gets their url.
		String url = DataFileUtils.uploadFileToServer(new ByteArrayInputStream(xlsx), "tdc.xlsx");
		Job job = ImportDataFileJob.FACTORY.restore("import", Json.toString(DcFixture.map("schema", DcFixture.schema, "url", url)));
		job.run();
		assertTrue(job.getJobSummary(), job.getJobSummary().contains("成功 1 行"));
		List<DataRow> tar = DcFixture.query("SELECT FCODE, FNAME, FCITY FROM TDC_TAR");
		assertEquals(1, tar.size());
		assertEquals("Li, \"Lei\"", tar.get(0).get("fname"));
		// The import goes through the scheme's mapping, so 北京 is stored as BJ.
		assertEquals("BJ", tar.get(0).get("fcity"));
	}

	/**
	 * Written through flattened rows, an entry whose sub-entry takes two rows keeps both rows
	 * although a later sub-entry is empty; the next entry starts below them.
	 */
	@Test
	public void flattenedEntriesDoNotOverlap() throws Exception {
		// Maps each field to a column: no to 0, e.x to 1, e.s.y to 2 and e.t.z to 3.
		Map<String, Object> fields = DcFixture.map("no", 0, "e", DcFixture.map("x", 1, "s", DcFixture.map("y", 2), "t",
				DcFixture.map("z", 3)));
		// The first entry's sub-entry s has two rows, and its later sub-entry t is empty.
		Map<String, Object> first = ordered("x", "X1", "s", List.of(ordered("y", "Y1"), ordered("y", "Y2")), "t",
				Collections.emptyList());
		List<Object> entries = List.of(first, ordered("x", "X2"));
		// Switches the writer to flattened rows. The finally block clears the property so later
		// tests use the default path.
		System.setProperty("ISC_XLSX_WRITE_BY_FLATTEN", "true");
		try (XSSFWorkbook wb = new XSSFWorkbook()) {
			Sheet sheet = wb.createSheet();
			new SheetDataWriteHelper(sheet, fields).write(ordered("no", "B1", "e", entries));
			// Traced: Y2 sits on row 2 in column 2, X1 is not repeated in column 1 there, and X2
			// starts on row 3.
			assertEquals("Y2", sheet.getRow(2).getCell(2).getStringCellValue());
			assertEquals(null, sheet.getRow(2).getCell(1));
			assertEquals("X2", sheet.getRow(3).getCell(1).getStringCellValue());
		} finally {
			System.clearProperty("ISC_XLSX_WRITE_BY_FLATTEN");
		}
	}

	/**
	 * A map inside an entry whose own sub-entry takes two rows keeps both; the next entry starts below them.
	 */
	@Test
	public void aMapInAnEntryKeepsTheRowsOfItsSubEntry() throws Exception {
		// Here the sub-entry s sits inside the map m of the entry, not directly in the entry.
		Map<String, Object> fields = DcFixture.map("no", 0, "e", DcFixture.map("x", 1, "m", DcFixture.map("s", DcFixture.map("y", 2))));
		Map<String, Object> first = ordered("x", "X1", "m", ordered("s", List.of(ordered("y", "Y1"), ordered("y", "Y2"))));
		try (XSSFWorkbook wb = new XSSFWorkbook()) {
			Sheet sheet = wb.createSheet();
			// Written without the flatten property, so the default path places the rows.
			new SheetDataWriteHelper(sheet, fields).write(ordered("no", "B1", "e", List.of(first, ordered("x", "X2"))));
			assertEquals("Y2", sheet.getRow(2).getCell(2).getStringCellValue());
			assertEquals("X2", sheet.getRow(3).getCell(1).getStringCellValue());
		}
	}

	/**
	 * Pairs into a LinkedHashMap that keeps the given key order, which the HashMap of
	 * DcFixture.map does not.
	 */
	private static Map<String, Object> ordered(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}
}
