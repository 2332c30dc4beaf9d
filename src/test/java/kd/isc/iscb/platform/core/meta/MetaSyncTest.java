/*
 * setUp creates a two-column table in the embedded database and saves a CurrentDB link plus a data
 * source that points to it. syncedItem runs SyncMetaJob on that source and loads the resulting
 * TMS_ITEM schema, so each test starts from a fresh sync. The export test builds the property and
 * enum info of that schema and exports it through ExportMetaXML to a stub IFormView that captures
 * the opened URL. It then reads the Word XML file that this URL names from the attachment file
 * service.
 */
package kd.isc.iscb.platform.core.meta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectorTestUtil;
import kd.isc.iscb.platform.core.connector.meta.doc.EntryInfoUtil;
import kd.isc.iscb.platform.core.connector.meta.doc.ExportMetaXML;

/**
 * The integration objects of a data source synced from its link, and one of them exported as a Word document.
 */
public class MetaSyncTest {

	/**
	 * Id of the data source saved in setUp and synced by every test.
	 */
	private static long dataSource;

	@BeforeClass
	public static void setUp() throws Exception {
		try (Connection cn = TX.getConnection("ISCB", true); Statement st = cn.createStatement()) {
			// IF NOT EXISTS lets setUp run again against the same database without an error.
			st.execute("CREATE TABLE IF NOT EXISTS TMS_ITEM (FID BIGINT PRIMARY KEY, FCODE VARCHAR(20))");
		}
		Map<String, Object> link = new HashMap<String, Object>();
		link.put("number", "MS_CUR");
		link.put("name", "MS_CUR");
		link.put("database_type", "CurrentDB");
		Map<String, Object> ds = new HashMap<String, Object>();
		ds.put("number", "MS_DS");
		ds.put("name", "MS_DS");
		ds.put("dblink", ConnectorTestUtil.save("isc_database_link", link));
		dataSource = ConnectorTestUtil.save("isc_data_source", ds);
	}

	private static DynamicObject syncedItem() {
		// The job takes the data source id as text.
		SyncMetaJob job = new SyncMetaJob("sync", String.valueOf(dataSource));
		job.run();
		// The summary must end with "0 failed." and is shown as the message when it does not.
		assertTrue(job.getJobSummary(), job.getJobSummary().endsWith("失败0个。"));
		// The schema is found by its group, which is the data source, and its number, which is the
		// table name.
		return BusinessDataServiceHelper.loadSingle("isc_metadata_schema", new QFilter[] {
				new QFilter("group", "=", dataSource), new QFilter("number", "=", "TMS_ITEM") });
	}

	@Test
	public void eachTableOfTheLinkBecomesAnObjectWithItsFields() {
		DynamicObjectCollection props = syncedItem().getDynamicObjectCollection("prop_entryentity");
		// The two columns give two fields, fid first and marked as the primary key; the VARCHAR
		// column maps to string.
		assertEquals(2, props.size());
		assertEquals("fid", props.get(0).getString("prop_name"));
		assertTrue(props.get(0).getBoolean("is_primary_key"));
		assertEquals("string", props.get(1).getString("data_type"));
	}

	@Test
	public void objectIsExportedAsAWordDocumentOfItsFields() throws Exception {
		DynamicObject meta = syncedItem();
		Map<String, Object> info = new HashMap<String, Object>();
		info.put("name", meta.getString("name"));
		info.put("number", meta.getString("number"));
		info.put("property", EntryInfoUtil.getInfoBuilder("property").build(meta));
		info.put("enum", EntryInfoUtil.getInfoBuilder("enum").build(meta));
		// A one-element array lets the anonymous view store the URL it receives.
		final String[] url = new String[1];
		new ExportMetaXML(meta, info).export(new IFormView() {
			public String getEntityId() {
				return "isc_metadata_schema";
			}

			public FormShowParameter getFormShowParameter() {
				return null;
			}

			// Only openUrl matters to the test; the other view methods do nothing.
			public void openUrl(String u) {
				url[0] = u;
			}

			public void showForm(FormShowParameter parameter) {
			}

			public void showSuccessNotification(String msg) {
			}

			public void showSuccessNotification(String msg, int millis) {
			}

			public void showTipNotification(String msg, int millis) {
			}
		});
		// Pulls the id and name query parameters out of the URL; "…?id=42&name=x.doc" gives "42"
		// and "x.doc". With no match, replaceAll returns the whole URL.
		String id = url[0].replaceAll(".*[?&]id=([^&]*).*", "$1");
		String name = url[0].replaceAll(".*[?&]name=([^&]*).*", "$1");
		assertTrue(name, name.endsWith(".doc"));
		File doc = FileServiceFactory.getAttachmentFileService().getFile("tempfile/" + id + "/" + name);
		String xml = new String(Files.readAllBytes(doc.toPath()), StandardCharsets.UTF_8);
		// The heading puts the table number in full-width parentheses.
		assertTrue(xml, xml.contains("（TMS_ITEM）</w:t>"));
		// Requires one table row whose first three cells hold fcode, fcode and string.
		assertTrue(xml, xml.contains("<w:t>fcode</w:t></w:r></w:p></w:tc><w:tc><w:p><w:r><w:t>fcode</w:t></w:r></w:p></w:tc><w:tc><w:p><w:r><w:t>string</w:t>"));
	}
}
