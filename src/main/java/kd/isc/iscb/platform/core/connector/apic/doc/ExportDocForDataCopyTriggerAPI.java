/*
 * Builds a PDF interface document for a data-copy trigger API and returns the temp file's absolute
 * path. generateDoc opens an A4 iText document, has it filled, then closes it. addInputsAndOutPuts
 * reads execution_type to choose between the execute and push trigger generators. IO and iText
 * errors become ApicError.PDF_WRITER_ERROR.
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
import kd.isc.iscb.platform.core.connector.apic.doc.trigger.AbstractTriggerDocGenerator;
import kd.isc.iscb.platform.core.connector.apic.doc.trigger.TriggerExecuteApiDocGenerator;
import kd.isc.iscb.platform.core.connector.apic.doc.trigger.TriggerPushApiDocGenerator;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

/**
 * @Description ----------功能说明----------- 根据当前请求信息生成接口文档
 */
public class ExportDocForDataCopyTriggerAPI {

    private static final String EXECUTION_TYPE = "execution_type";
    /**
     * EXECUTE and PUSH are the only execution_type values handled here; every other value is
     * rejected.
     */
    public static final String EXECUTE = "EXECUTE";
    public static final String PUSH = "PUSH";
    /**
     * Every trigger document points at this single dispatcher endpoint. The API is told apart by
     * the apiNumber query parameter built below.
     */
    private static final String DISPATCHER_URL = "/kapi/app/iscb/DcTriggerApiDispatcher";

    public static String generateDoc(DynamicObject triggerApi) {
        File temp = DocFileUtil.newTempFile();
        OutputStream os = null;
        try {
            os = Files.newOutputStream(temp.toPath());
            Document document = new Document(PageSize.A4);
            PdfWriter.getInstance(document, os);

            document.open();

            // The generator writes into the already opened document. close() afterwards completes
            // the PDF before the stream is closed in finally.
            addInputsAndOutPuts(document, triggerApi);

            document.close();
        } catch (IOException | DocumentException e) {
            throw ApicError.PDF_WRITER_ERROR.wrap(e);
        } finally {
            DbUtil.close(os);
        }
        return temp.getAbsolutePath();
    }

    private static void addInputsAndOutPuts(Document document, DynamicObject triggerApi) {
        String type = triggerApi.getString(EXECUTION_TYPE);
        ApiInfo apiInfo = new ApiInfo(DISPATCHER_URL, "apiNumber=" + triggerApi.get("number"), D.s(triggerApi.get("number")), "isc_apic_by_dc_trigger");
        AbstractTriggerDocGenerator apiDocGenerator;
        if (EXECUTE.equals(type)) {
            apiDocGenerator = new TriggerExecuteApiDocGenerator(document, triggerApi, apiInfo);
        } else if (PUSH.equals(type)) {
            apiDocGenerator = new TriggerPushApiDocGenerator(document, triggerApi, apiInfo);
        } else {
            throw new UnsupportedOperationException(String.format(ResManager.loadKDString("不支持的接口类型-%s。","ExportDocForDataCopyTriggerAPI_1","isc-iscb-platform-core"), type));
        }
        apiDocGenerator.generatePdf();
    }

}
