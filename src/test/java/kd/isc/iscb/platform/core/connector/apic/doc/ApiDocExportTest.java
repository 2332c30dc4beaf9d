package kd.isc.iscb.platform.core.connector.apic.doc;

import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.io.IOUtils;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.dc.DcFixture;

/**
 * The document of an integration-schema API written as a PDF (its Chinese labels in the font of fonts-wqy-microhei),
 * and the text of PDF and Word (also the older binary doc) files read back.
 */
public class ApiDocExportTest {

	@Test
	public void pullApiDocumentGivesItsUrlAndTheFieldsOfItsSample() throws Exception {
		DcFixture.init();
		DynamicObject api = BusinessDataServiceHelper.newDynamicObject("isc_apic_by_dc_schema");
		api.set("number", "DOC_PULL");
		api.set("name", "DOC_PULL");
		api.set("schema", DcFixture.schema);
		api.set("type", "PULL");
		SaveServiceHelper.save(new DynamicObject[] { api });

		String pdf = ExportDocForDataCopySchemaAPI.generateDoc(BusinessDataServiceHelper.loadSingle(api.getPkValue(), "isc_apic_by_dc_schema"));
		String text = FileTextParser.getInstance("pdf").parse(Files.readAllBytes(Paths.get(pdf)));
		assertTrue(text, text.contains("/kapi/app/iscb/IntegrateSchemaApiDispatcher?api_number=DOC_PULL"));
		assertTrue(text, text.contains("\"fcode\""));
		assertTrue(text, text.contains("\"fcity\""));
		assumeTrue("no fonts-wqy-microhei", new File("/usr/share/fonts/truetype/wqy/wqy-microhei.ttc").isFile());
		assertTrue(text, text.contains("请求地址：/kapi/app/iscb/"));
	}

	@Test
	public void wordTextIsReadParagraphByParagraph() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (XWPFDocument doc = new XWPFDocument()) {
			doc.createParagraph().createRun().setText("订单");
			doc.createParagraph().createRun().setText("SO-1");
			doc.write(out);
		}
		String text = FileTextParser.getInstance("docx").parse(out.toByteArray());
		assertTrue(text, text.startsWith("订单\t\nSO-1\t\n"));
		try (InputStream in = getClass().getResourceAsStream("order.doc")) {
			text = FileTextParser.getInstance("doc").parse(IOUtils.toByteArray(in));
		}
		assertTrue(text, text.startsWith("订单\nSO-1\n"));
	}
}
