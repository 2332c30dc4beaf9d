/*
 * Tests that a data source and the database link it references come back after export along each
 * route: plain DTS text, a package export record, a backup push and pull, an uploaded zip that is
 * parsed and imported, a solution deployment, and a downloaded package. setUp saves the link, the
 * data source pointing at it, and a package that lists only the data source, and keeps their ids
 * in static fields shared by the tests. Most routes end the same way: loseBoth deletes both
 * records, the route under test restores them, and assertBothBack checks they reappear under their
 * old ids with the reference intact. Other tests cover solution comparison, a zip that fails part
 * way, and reporting a reference cycle.
 */
package kd.isc.iscb.platform.core.dts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Types;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.imp.FileResourceImportJob;
import kd.isc.iscb.platform.core.imp.FileResourceParseJob;
import kd.isc.iscb.platform.core.resource.backup.PullJob;
import kd.isc.iscb.platform.core.resource.backup.PushJob;
import kd.isc.iscb.platform.core.resource.packages.ExportUtil;
import kd.isc.iscb.platform.core.resource.packages.PackagesExportJob;
import kd.isc.iscb.platform.core.solution.SolutionResourceCompareJob;
import kd.isc.iscb.platform.core.solution.SolutionResourceDeployJob;
import kd.isc.iscb.platform.core.solution.SolutionResourceUpdateJob;
import kd.isc.iscb.platform.core.solution.UpdateRefResourceJob;
import kd.isc.iscb.platform.core.util.ZipUtils;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.g.Graph;
import kd.isc.iscb.util.misc.Json;

/**
 * A resource (a data source and the connection it references) exported as DTS text, through a resource package
 * and its backup, and imported back into an environment that has lost it.
 */
public class ResourcePackageTest {

	/**
	 * Ids saved in setUp; the tests delete these records and expect them back under the same ids.
	 */
	private static long link;
	private static long ds;
	/**
	 * Id of the package whose only entry is the data source; the link can reach an export only as
	 * a reference.
	 */
	private static long packages;

	@BeforeClass
	public static void setUp() throws Exception {
		// The isc.backup.dir property points at a new, empty temporary directory before any job
		// runs.
		System.setProperty("isc.backup.dir", Files.createTempDirectory("iscb_backup").toString());
		// The link is saved first because the data source's dblink field takes the link's id.
		link = save("isc_database_link", "number", "RES_LINK", "name", "RES_LINK", "database_type", "CurrentDB");
		ds = save("isc_data_source", "number", "RES_DS", "name", "RES_DS", "dblink", link);
		DynamicObject pkg = BusinessDataServiceHelper.newDynamicObject("isc_res_packages");
		pkg.set("number", "RES_PKG");
		pkg.set("name", "RES_PKG");
		DynamicObject entry = pkg.getDynamicObjectCollection("entryentity").addNew();
		entry.set("res_type", "isc_data_source");
		entry.set("res_pk", String.valueOf(ds));
		entry.set("res_number", "RES_DS");
		entry.set("res_name", "RES_DS");
		SaveServiceHelper.save(new DynamicObject[] { pkg });
		packages = D.l(pkg.getPkValue());
	}

	/**
	 * values alternate field name and value; an odd count makes values[i + 1] throw
	 * ArrayIndexOutOfBoundsException, and the id is read only after save.
	 */
	private static long save(String entity, Object... values) {
		DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
		for (int i = 0; i < values.length; i += 2) {
			o.set((String) values[i], values[i + 1]);
		}
		SaveServiceHelper.save(new DynamicObject[] { o });
		return D.l(o.getPkValue());
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> json(String line) {
		return (Map<String, Object>) Json.toObject(line);
	}

	/**
	 * The data source goes before the link it references, and the check makes sure the delete took
	 * effect, so that a later restore proves something.
	 */
	private static void loseBoth() {
		DeleteServiceHelper.delete("isc_data_source", new QFilter[] { new QFilter("id", "=", ds) });
		DeleteServiceHelper.delete("isc_database_link", new QFilter[] { new QFilter("id", "=", link) });
		assertFalse(QueryServiceHelper.exists("isc_data_source", ds));
	}

	/**
	 * The reloaded data source must still point at the same link id, not only carry its old
	 * number.
	 */
	private static void assertBothBack() {
		DynamicObject back = BusinessDataServiceHelper.loadSingle(ds, "isc_data_source");
		assertEquals("RES_DS", back.getString("number"));
		assertEquals(link, D.l(back.get("dblink_id")));
		assertEquals("RES_LINK", BusinessDataServiceHelper.loadSingle(link, "isc_database_link").getString("number"));
	}

	@Test
	public void referencedResourcesComeFirstAndAreMarked() throws Exception {
		// One record exported gives one JSON line per record, referenced records first: the link
		// with $isref true, then the data source with $isref false.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ExportDynamicObject.export(out, BusinessDataServiceHelper.loadSingle(ds, "isc_data_source"));
		List<String> lines = Arrays.asList(new String(out.toByteArray(), StandardCharsets.UTF_8).split("\n"));
		assertEquals(2, lines.size());
		assertEquals("isc_database_link", json(lines.get(0)).get("$entityname"));
		assertEquals(Boolean.TRUE, json(lines.get(0)).get("$isref"));
		assertEquals("isc_data_source", json(lines.get(1)).get("$entityname"));
		assertEquals(Boolean.FALSE, json(lines.get(1)).get("$isref"));

		// The buffer is reused; the array call with false writes a single line, so the referenced
		// link is left out.
		out.reset();
		ExportDynamicObject.export(out, new DynamicObject[] { BusinessDataServiceHelper.loadSingle(ds, "isc_data_source") }, false);
		assertEquals(1, new String(out.toByteArray(), StandardCharsets.UTF_8).split("\n").length);
	}

	@Test
	public void packageExportRecordImportsBack() {
		long bill = 8_800_001L;
		// The job takes a JSON parameter and stores its export record under the given billId,
		// which the test then loads.
		new PackagesExportJob("export", "{\"packagesId\":" + packages + ",\"billId\":" + bill + ",\"number\":\"EXP-1\"}").run();
		DynamicObject export = BusinessDataServiceHelper.loadSingle(bill, "isc_res_packages_export");
		DynamicObjectCollection mains = export.getDynamicObjectCollection("main_resources");
		DynamicObjectCollection refs = export.getDynamicObjectCollection("ref_resources");
		// main_resources holds the one listed data source and ref_resources the link it pulled in.
		assertEquals(1, mains.size());
		assertEquals(1, refs.size());
		assertEquals("RES_LINK", refs.get(0).getString("ref_res_number"));

		loseBoth();
		// The reference is imported before the main resource, in the same order the export wrote
		// them.
		ImportDynamicObject.innerImport(refs.get(0).getString("ref_res_content_tag"));
		ImportDynamicObject.innerImport(mains.get(0).getString("main_res_content_tag"));
		assertBothBack();
	}

	/**
	 * A folder that fails to zip part way (a link to no file) is kept, and no partial archive stays.
	 */
	@Test
	public void aFolderThatFailsToZipIsKept() throws Exception {
		// a.txt is a real file and b.txt a link to a file that does not exist, so compression must
		// fail on b.txt.
		File dir = Files.createTempDirectory("zip_fail").toFile();
		Files.write(new File(dir, "a.txt").toPath(), "a".getBytes(StandardCharsets.UTF_8));
		Files.createSymbolicLink(new File(dir, "b.txt").toPath(), new File(dir, "missing").toPath());
		try {
			ZipUtils.compressFolder(dir);
			fail("a link to no file was zipped");
		} catch (RuntimeException e) {
			// After the failure the folder's files are still there and no partial .zip is left
			// beside the folder.
			assertTrue(new File(dir, "a.txt").isFile());
			assertFalse(new File(dir.getParent(), dir.getName() + ".zip").exists());
		}
	}

	@Test
	public void backupPushedThenPulledRestoresThePackage() {
		// Pushing backs up the package by its id; after both records are deleted, pulling the same
		// id has to restore them.
		PushJob push = new PushJob("push", String.valueOf(packages));
		push.run();
		loseBoth();
		PullJob pull = new PullJob("pull", String.valueOf(packages));
		pull.run();
		assertBothBack();
	}

	@Test
	public void uploadedResourceFileIsParsedThenImported() throws Exception {
		// The zip is written where the attachment file service keeps imp/<record>.zip, with one
		// entry holding the full export of the data source and its link.
		long record = save("isc_dts_imp_packages", "number", "IMP-1");
		File zip = FileServiceFactory.getAttachmentFileService().getFile("imp/" + record + ".zip");
		zip.getParentFile().mkdirs();
		// try-with-resources closes the stream, which finishes the archive before it is attached
		// and parsed.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("RES_DS.dts"));
			ExportDynamicObject.export(out, BusinessDataServiceHelper.loadSingle(ds, "isc_data_source"));
			out.closeEntry();
		}
		attach(record, "imp/" + record + ".zip");

		loseBoth();
		// Parsing must move the record to state P and importing to state I, in that order.
		new FileResourceParseJob(record, "parse").run();
		assertEquals("P", state(record));
		new FileResourceImportJob(record, "import").run();
		assertEquals("I", state(record));
		assertBothBack();
		// The connection is closed in finally even when an assertion fails.
		Connection cn = TX.getConnection("ISCB", true);
		try {
			// Both the main-resource and the reference-resource tables have to mark the row with
			// this record's FID as IMPORTED.
			for (String table : new String[] { "T_ISCB_DTS_IMP_MRS2", "T_ISCB_DTS_IMP_RRS2" }) {
				assertEquals("IMPORTED", DbUtil.executeScalar(cn, "SELECT FSTATE FROM " + table + " WHERE FID = ?",
						Collections.singletonList(record), Collections.singletonList(Types.BIGINT)));
			}
		} finally {
			DbUtil.close(cn);
		}
	}

	@Test
	public void solutionListsItsReferencesAndDeploysThem() {
		// The solution lists only the data source by type and pk; the update job fills in its
		// number, the reference job adds the link, and deploy restores both.
		DynamicObject solution = BusinessDataServiceHelper.newDynamicObject("isc_resource_compare");
		solution.set("number", "SOL-1");
		DynamicObject main = solution.getDynamicObjectCollection("main_resources").addNew();
		main.set("main_res_type", "isc_data_source");
		main.set("main_res_pk", String.valueOf(ds));
		SaveServiceHelper.save(new DynamicObject[] { solution });
		// One JSON parameter carrying the solution id is shared by all three jobs.
		String param = "{\"id\":" + solution.getPkValue() + "}";

		new SolutionResourceUpdateJob("update", param).run();
		DynamicObject updated = BusinessDataServiceHelper.loadSingle(solution.getPkValue(), "isc_resource_compare");
		assertEquals("RES_DS", updated.getDynamicObjectCollection("main_resources").get(0).getString("main_res_number"));

		new UpdateRefResourceJob("refs", param).run();
		DynamicObjectCollection refs = BusinessDataServiceHelper.loadSingle(solution.getPkValue(), "isc_resource_compare")
				.getDynamicObjectCollection("ref_resources");
		assertEquals(1, refs.size());
		assertEquals("RES_LINK", refs.get(0).getString("ref_res_number"));

		loseBoth();
		new SolutionResourceDeployJob("deploy", param).run();
		assertBothBack();
		assertEquals("DEPLOYED", BusinessDataServiceHelper.loadSingle(solution.getPkValue(), "isc_resource_compare").getString("progress"));
	}

	@Test
	public void solutionCompareMarksChangedResourcesAndAddsNewReferences() {
		// The data source is modified now, while the solution's record of it is 60,000 ms older,
		// so the comparison has to mark it UPDATE.
		java.sql.Timestamp now = new java.sql.Timestamp(System.currentTimeMillis());
		long cmpLink = save("isc_database_link", "number", "CMP_LINK", "name", "CMP_LINK", "database_type", "CurrentDB");
		long cmpDs = save("isc_data_source", "number", "CMP_DS", "name", "CMP_DS", "dblink", cmpLink, "modifytime", now);
		DynamicObject solution = BusinessDataServiceHelper.newDynamicObject("isc_resource_compare");
		solution.set("number", "SOL-CMP");
		DynamicObject main = solution.getDynamicObjectCollection("main_resources").addNew();
		main.set("main_res_type", "isc_data_source");
		main.set("main_res_pk", String.valueOf(cmpDs));
		main.set("main_res_time", new java.sql.Timestamp(now.getTime() - 60_000));
		// a main resource deleted here since the record was made
		DynamicObject gone = solution.getDynamicObjectCollection("main_resources").addNew();
		gone.set("main_res_type", "isc_data_source");
		// No resource is saved under this pk, so its row is expected to come back marked DELETE.
		gone.set("main_res_pk", "8800099");
		gone.set("main_res_time", now);
		SaveServiceHelper.save(new DynamicObject[] { solution });

		new SolutionResourceCompareJob("compare", "{\"id\":" + solution.getPkValue() + "}").run();
		DynamicObject compared = BusinessDataServiceHelper.loadSingle(solution.getPkValue(), "isc_resource_compare");
		assertEquals("COMPARED", compared.getString("progress"));
		DynamicObject mainRow = compared.getDynamicObjectCollection("main_resources").get(0);
		assertEquals("UPDATE", mainRow.getString("main_importing_operation"));
		assertEquals("CMP_DS", mainRow.getString("main_res_number"));
		assertEquals("DELETE", compared.getDynamicObjectCollection("main_resources").get(1).getString("main_importing_operation"));
		DynamicObjectCollection refs = compared.getDynamicObjectCollection("ref_resources");
		assertEquals(1, refs.size());
		assertEquals("CMP_LINK", refs.get(0).getString("ref_res_number"));
		// The link is not yet in ref_resources, so the comparison adds it marked INSERT.
		assertEquals("INSERT", refs.get(0).getString("ref_importing_operation"));
	}

	@Test
	public void downloadedPackageImportsEveryResource() throws Exception {
		long bill = 8_800_002L;
		new PackagesExportJob("export", "{\"packagesId\":" + packages + ",\"billId\":" + bill + ",\"number\":\"EXP-2\"}").run();
		String[] url = new String[1];
		// The proxy stands in for the view; every call on it stores its first argument in url[0],
		// which captures the download address the export hands over.
		ExportUtil.export(bill, (IFormView) Proxy.newProxyInstance(IFormView.class.getClassLoader(),
				new Class<?>[] { IFormView.class }, (proxy, method, args) -> url[0] = (String) args[0]));
		DynamicObject export = BusinessDataServiceHelper.loadSingle(bill, "isc_res_packages_export");
		assertTrue(export.getLong("byte_count") > 0);

		long record = save("isc_dts_imp_packages", "number", "IMP-2");
		// The id and name values of the address become the path tempfile/<id>/<name>; for example
		// '...id=ab12&name=p.zip' gives 'tempfile/ab12/p.zip'.
		attach(record, "tempfile/" + url[0].replaceAll(".*id=(\\w+)&name=(.*)", "$1/$2"));
		loseBoth();
		new FileResourceParseJob(record, "parse").run();
		FileResourceImportJob job = new FileResourceImportJob(record, "import");
		job.run();
		// The summary has to match exactly, counts included.
		assertEquals("已导入2个，忽略1个，失败0个。", job.getJobSummary());
		assertBothBack();
	}

	/**
	 * The attachment row ties the file to the import record through fbilltype and finterid; the
	 * parse job finds the file from it.
	 */
	private static void attach(long record, String fileId) {
		DynamicObject attachment = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
		attachment.set("fbilltype", "isc_dts_imp_packages");
		attachment.set("finterid", String.valueOf(record));
		attachment.set("fattachmentpanel", "attachmentpanel");
		attachment.set("fattachmentname", "res");
		attachment.set("fextname", "zip");
		attachment.set("ffileid", fileId);
		SaveServiceHelper.save(new DynamicObject[] { attachment });
	}

	private static String state(long record) {
		return BusinessDataServiceHelper.loadSingle(record, "isc_dts_imp_packages").getString("state");
	}

	/**
	 * The two unsaved data sources point at each other, so the graph has a cycle and topSort
	 * returns nothing.
	 */
	@Test
	public void aReferenceCycleNamesItsBills() {
		DynamicObject a = BusinessDataServiceHelper.newDynamicObject("isc_data_source");
		a.set("number", "CYC_A");
		DynamicObject b = BusinessDataServiceHelper.newDynamicObject("isc_data_source");
		b.set("number", "CYC_B");
		Graph<DynamicObject> g = new Graph<>();
		g.addEdge(a, b);
		g.addEdge(b, a);
		List<DynamicObject> sorted = g.topSort();
		assertTrue(sorted.isEmpty());
		// Given the graph and the empty sort result, getCrossRefs groups the bills left in the
		// cycle by entity name and lists their numbers.
		assertEquals("{isc_data_source=[CYC_A, CYC_B]}", ExportDynamicObject.getCrossRefs(g, sorted).toString());
	}
}
