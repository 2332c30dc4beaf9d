/*
 * Writes one API's PDF documentation section into a Document supplied by the caller: title with
 * number, request address, and a request and a response sample. Each subclass fixes the two
 * samples through its Sample pair. Source and target samples come from JsonSampleUtil on the
 * objects of the schema returned by getSchema, which the trigger generators override. Opening and
 * closing the document are left to the caller.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.schema;

import java.io.File;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.BaseFont;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.cache.data.DataCopySchema;
import kd.isc.iscb.platform.core.connector.apic.doc.ApiInfo;
import kd.isc.iscb.platform.core.connector.apic.doc.JsonSampleUtil;
import kd.isc.iscb.util.err.CommonError;

/**
 * 接口文档（PDF）：接口名称、调用地址、请求示例和返回示例；示例由集成方案的源、目标集成对象生成。
 */
public abstract class AbstractDocGenerator {

	/**
	 * 示例的内容：参数、源数据列表、目标数据列表、每行的结果、执行记录。
	 */
	protected enum Sample {
		PARAMS, SOURCE_LIST, TARGET_LIST, RESULTS, EXECUTION
	}

	/**
	 * 带中文字形的字体，内嵌到文档中：字体文件由 isc.pdf.font 指定（默认为 fonts-wqy-microhei 的文件，.ttc 取其中第一个字体）；
	 * 文件不存在时为 PDF 库的默认字体。
	 */
	private static final Font FONT = loadFont(System.getProperty("isc.pdf.font", "/usr/share/fonts/truetype/wqy/wqy-microhei.ttc"));

	protected final Document document;
	protected final DynamicObject api;
	protected final ApiInfo apiInfo;
	private final Sample request;
	private final Sample response;

	protected AbstractDocGenerator(Document document, DynamicObject api, ApiInfo apiInfo, Sample request, Sample response) {
		this.document = document;
		this.api = api;
		this.apiInfo = apiInfo;
		this.request = request;
		this.response = response;
	}

	/**
	 * 接口所发布的集成方案。
	 */
	protected DynamicObject getSchema() {
		// Reads the API's schema reference and loads that schema from the cache.
		return DataCopySchema.get(api.getDynamicObject("schema").getLong("id"));
	}

	/**
	 * RESULTS, EXECUTION and the default PARAMS return fixed text. The list samples wrap a single
	 * object sample in brackets and look up the schema on every call.
	 */
	private String sample(Sample kind) {
		switch (kind) {
			case SOURCE_LIST:
				return "[\n" + JsonSampleUtil.toJsonString(getSchema().getLong("source_schema")) + "\n]";
			case TARGET_LIST:
				return "[\n" + JsonSampleUtil.toJsonString(getSchema().getLong("target_schema")) + "\n]";
			case RESULTS:
				return "[\n    {\n        \"id\": \"\",\n        \"type\": \"\"\n    }\n]";
			case EXECUTION:
				return "{\n    \"execution_id\": \"\"\n}";
			default:
				return "{\n    \"params\": {}\n}";
		}
	}

	private static Font loadFont(String file) {
		// Runs during class initialization. A missing file gives the PDF library's default font,
		// but a file that exists and fails to load throws, which makes the class fail to
		// initialize.
		if (!new File(file).isFile()) {
			return new Font();
		}
		try {
			return new Font(BaseFont.createFont(file.endsWith(".ttc") ? file + ",0" : file, BaseFont.IDENTITY_H, BaseFont.EMBEDDED));
		} catch (Exception e) {
			throw CommonError.OUTPUT_WRITER_FAILURE.wrap(e);
		}
	}

	public void generatePdf() {
		try {
			// The paragraphs are added in a fixed order. If an add fails, the exception is wrapped
			// and the paragraphs already added stay in the document.
			document.add(new Paragraph(api.getString("name") + " (" + apiInfo.getNumber() + ")", FONT));
			document.add(new Paragraph(ResManager.loadKDString("请求地址：", "AbstractDocGenerator_0", "isc-iscb-platform-core", new Object[0]) + apiInfo.getFullUrl(), FONT));
			document.add(new Paragraph(ResManager.loadKDString("请求示例：", "AbstractDocGenerator_1", "isc-iscb-platform-core", new Object[0]), FONT));
			document.add(new Paragraph(sample(request), FONT));
			document.add(new Paragraph(ResManager.loadKDString("返回示例：", "AbstractDocGenerator_2", "isc-iscb-platform-core", new Object[0]), FONT));
			document.add(new Paragraph(sample(response), FONT));
		} catch (DocumentException e) {
			throw CommonError.OUTPUT_WRITER_FAILURE.wrap(e);
		}
	}
}
