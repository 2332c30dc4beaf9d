/*
 * Copies a bill that carries an attachment through schemes with file copy turned on. The source is
 * reached through a data source over the self link. setUp uploads a small text file and attaches
 * it to one bill. copy then builds a scheme and a trigger of the same number for each target and
 * runs the trigger synchronously. A bill target must get its own copy of the file with the same
 * content, while a table target gets only the mapped columns.
 */
package kd.isc.iscb.platform.core.dc;

import static kd.isc.iscb.platform.core.dc.DcFixture.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.id.IDService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.dc.f.DataFileUtils;
import kd.isc.iscb.platform.core.dc.f.script.FileUtil;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.dt.D;

/**
 * Schemes with file copy on, from a bill of this platform (through the self connection) that has an attachment:
 * another bill of this platform gets the attachment with its content; a table gets the row without its files.
 */
public class DataCopyFileTest {

	/**
	 * The source entity of every scheme here; the attachment is also tied to this bill type.
	 */
	private static final String BILL = "isc_data_copy_taskstage";
	/**
	 * Id of the data source over the self link. It is the source of every scheme and the target of
	 * the bill test.
	 */
	private static long self;
	/**
	 * Where the uploaded file is stored; the bill test requires the copied attachment to point
	 * elsewhere.
	 */
	private static String url;

	@BeforeClass
	public static void setUp() throws Exception {
		DcFixture.init();
		// A link of database_type self, which lets a scheme read and write this platform's bills.
		long link = DcFixture.save("isc_database_link", map("number", "FC_SELF", "name", "FC_SELF", "database_type", "self"));
		self = DcFixture.save("isc_data_source", map("number", "FC_SELF_DS", "name", "FC_SELF_DS", "dblink", link));
		long bill = DcFixture.save(BILL, map("number", "FC_BILL", "name", "FC_BILL"));
		// The file holds the five UTF-8 bytes of "hello", which the bill test reads back.
		url = DataFileUtils.uploadFileToServer(new ByteArrayInputStream("hello".getBytes(StandardCharsets.UTF_8)), "a.txt");
		FileUtil.attachToPanel("a.txt", BILL, "attachmentpanel", bill, "u1", url, IDService.get().genLongId(), 5);
	}

	@Test
	public void billTargetGetsTheAttachmentWithItsContent() throws Exception {
		// Maps number, name and the $file_list pseudo column into a new bill. An execution state
		// of S is expected.
		assertEquals("S", copy("FC_TO_BILL", self, entityMeta("isc_circuit_breaker_rule"), "number", "number", "name",
				"name", "$file_list", "$file_list"));
		// Finds the target bill's attachment: finterid holds the bill id as text, so fid is cast
		// before the join.
		List<DataRow> files = DcFixture.query("SELECT a.ffileid FROM t_bos_attachment a JOIN t_isc_circuit_breaker_rule b"
				+ " ON a.finterid = CAST(b.fid AS VARCHAR) WHERE a.fbilltype = 'isc_circuit_breaker_rule' AND b.fnumber = ?", "FC_BILL");
		String copied = D.s(files.get(0).get("ffileid"));
		// A different file id shows the content was stored again rather than the source's file
		// being shared.
		assertNotEquals(url, copied);
		try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(copied)) {
			assertEquals("hello", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	@Test
	public void tableTargetTakesTheRowWithoutFiles() throws Exception {
		DcFixture.execute("CREATE TABLE IF NOT EXISTS TFC_TAR (FID BIGINT PRIMARY KEY, FNUMBER VARCHAR(50), FNAME VARCHAR(50))");
		// No $file_list pair is mapped, so only id, number and name reach the table.
		assertEquals("S", copy("FC_TO_TABLE", DcFixture.dataSource, DcFixture.saveMeta("TFC_TAR", "fid", "fid", "fnumber", "fname"),
				"id", "fid", "number", "fnumber", "name", "fname"));
		assertEquals(1, DcFixture.query("SELECT FID FROM TFC_TAR WHERE FNUMBER = 'FC_BILL'").size());
	}

	/**
	 * Builds and saves a new ENTITY schema under the self data source on every call. Only id is
	 * marked as the primary key.
	 */
	private static long entityMeta(String entity) {
		DynamicObject meta = BusinessDataServiceHelper.newDynamicObject("isc_metadata_schema");
		meta.set("number", entity);
		meta.set("full_name", entity);
		meta.set("name", entity);
		meta.set("type", "ENTITY");
		meta.set("group", self);
		for (String p : new String[] { "id", "number", "name" }) {
			DynamicObject row = meta.getDynamicObjectCollection("prop_entryentity").addNew();
			row.set("prop_name", p);
			row.set("data_type", "simple");
			row.set("is_primary_key", "id".equals(p) ? "1" : "0");
		}
		// Returns the new schema's id, which the scheme uses as its source or target schema.
		return DcFixture.saveObject(meta);
	}

	/**
	 * Copies the bill through a new scheme (the source and target columns in pairs; number is the candidate key)
	 * and gives the execution's state.
	 */
	private static String copy(String number, long target, long tarMeta, String... columns) {
		DynamicObject dc = BusinessDataServiceHelper.newDynamicObject("isc_data_copy");
		// ResumeOnError mode and supports_file_copy are set on every scheme made here.
		for (String[] kv : new String[][] { { "number", number }, { "name", number }, { "enable", "1" },
				{ "mode", "ResumeOnError" }, { "supports_file_copy", "1" } }) {
			dc.set(kv[0], kv[1]);
		}
		dc.set("source_schema", entityMeta(BILL));
		dc.set("target_schema", tarMeta);
		dc.set("data_source", self);
		dc.set("data_target", target);
		DynamicObjectCollection m = dc.getDynamicObjectCollection("mapping_entries");
		// Reads the varargs as source/target pairs. An odd count throws
		// ArrayIndexOutOfBoundsException on the last step.
		for (int i = 0; i < columns.length; i += 2) {
			DynamicObject row = m.addNew();
			row.set("mapping_src_column", columns[i]);
			row.set("mapping_tar_column", columns[i + 1]);
			// The candidate key is chosen by the source column name, so a pair whose source is
			// "number" always becomes the key.
			row.set("candidate_key", "number".equals(columns[i]) ? "1" : "0");
		}
		long schema = DcFixture.saveObject(dc);
		// The trigger takes the scheme's number, because syncExecute below is called with that
		// number.
		DcFixture.save("isc_data_copy_trigger", map("number", number, "name", number, "enable", "1", "data_copy", schema));
		return D.s(DataCopyOpenApi.syncExecute(number, null).get("state"));
	}
}
