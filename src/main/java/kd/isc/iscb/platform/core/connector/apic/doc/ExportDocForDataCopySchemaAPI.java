/*
 * Builds a PDF interface document for a data-copy schema API and returns the absolute path of the
 * temporary file it was written to. generateDoc opens an A4 iText document on that file and hands
 * it to addInputsAndOutPuts. That method picks a generator by the entity's "type" field, and
 * generateDoc closes the document once the generator has written its content. Write failures
 * surface as ApicError.PDF_WRITER_ERROR.
 */
package kd.isc.iscb.platform.core.connector.apic.doc;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.PageSize;
import com.lowagie.text.pdf.PdfWriter;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.apic.ApicError;
import kd.isc.iscb.platform.core.connector.apic.doc.schema.AbstractDocGenerator;
import kd.isc.iscb.platform.core.connector.apic.doc.schema.ExecuteApiDocGenerator;
import kd.isc.iscb.platform.core.connector.apic.doc.schema.PullApiDocGenerator;
import kd.isc.iscb.platform.core.connector.apic.doc.schema.PushApiDocGenerator;
import kd.isc.iscb.platform.core.connector.apic.doc.schema.TransferApiDocGenerator;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

/**
 * @Description ----------功能说明----------- 根据当前请求信息生成接口文档pdf类
 */
public class ExportDocForDataCopySchemaAPI {

    /**
     * 根据当前请求信息生成接口文档
     *
     * @param schemaApi 结构化接口实体对象
     * @return 生成的文件路径
     */
    public static String generateDoc(DynamicObject schemaApi) {
        File temp = DocFileUtil.newTempFile();
        OutputStream os = null;
        try {
            os = Files.newOutputStream(temp.toPath());
            // The writer is attached before open() so that content the generator adds is streamed
            // to the temp file. close() then flushes the finished PDF before the finally block
            // closes the stream.
            Document document = new Document(PageSize.A4);
            PdfWriter.getInstance(document, os);

            document.open();

            addInputsAndOutPuts(document, schemaApi);

            document.close();
        } catch (IOException | DocumentException e) {
            throw ApicError.PDF_WRITER_ERROR.wrap(e);
        } finally {
            DbUtil.close(os);
        }
        return temp.getAbsolutePath();
    }

    private static void addInputsAndOutPuts(Document document, DynamicObject schemaApi) {
        String type = schemaApi.getString("type");
        // The query string carries the API number, e.g. number ABC gives "api_number=ABC", and the
        // same number as a string is passed as the second argument.
        ApiInfo apiInfo = new ApiInfo("api_number=" + schemaApi.get("number"), D.s(schemaApi.get("number")), "isc_apic_by_dc_schema");
        AbstractDocGenerator apiDocGenerator = null;
        if ("PULL".equals(type)) {
            apiDocGenerator = new PullApiDocGenerator(document, schemaApi, apiInfo);
        } else if ("PUSH".equals(type)) {
            apiDocGenerator = new PushApiDocGenerator(document, schemaApi, apiInfo);
        } else if ("TRANSFER".equals(type)) {
            apiDocGenerator = new TransferApiDocGenerator(document, schemaApi, apiInfo);
        } else if ("EXECUTE".equals(type)) {
            apiDocGenerator = new ExecuteApiDocGenerator(document, schemaApi, apiInfo);
        } else {
            throw new UnsupportedOperationException(String.format(ResManager.loadKDString("不支持的接口类型-%s。","ExportDocForDataCopySchemaAPI_1","isc-iscb-platform-core"), type));
        }
        apiDocGenerator.generatePdf();
    }

}
