/*
 * Exports a connector metadata object as a downloadable document. The classpath template
 * xml/metaEntity.xml is read and parsed as a Format with one variable, info. It is filled with the
 * info map passed to the constructor and written as UTF-8 to a temp XML file. That file is then
 * sent to the form view for download, under a name derived from meta with a .doc suffix.
 */
package kd.isc.iscb.platform.core.connector.meta.doc;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.platform.core.connector.apic.doc.DocFileUtil;
import kd.isc.iscb.platform.core.util.ExportAndImportFormUtil;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.err.CommonError;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.format.Format;
import kd.isc.iscb.util.misc.FileUtil;
import kd.isc.iscb.util.script.core.Reference;

public class ExportMetaXML extends AbstractFormPlugin implements Const {

    /**
     * meta supplies only the download file name; info supplies all of the template content.
     */
    private final DynamicObject meta;
    private final Map<String, Object> info;

    public ExportMetaXML(DynamicObject meta, Map<String, Object> info) {
        this.meta = meta;
        this.info = info;
    }

    public void export(IFormView view) {
        String fileName = getFileName();
        export(view, fileName);
    }

    private String getFileName() {
        return "xml/metaEntity.xml";
    }

    private void export(IFormView view, String filename) {
        exportApiWord(view, filename);
    }

    /**
     * The file on disk is XML, but the user receives it with a .doc extension.
     */
    private void exportApiWord(IFormView view, String fileName) {
        File file = getWordFile(fileName);
        ExportAndImportFormUtil.download(view, file.getAbsolutePath(), ExportAndImportFormUtil.getDownloadFileName(meta) + ".doc");
    }

    private File getWordFile(String fileName) {
        String xml = readXml(fileName);
        HashMap<String, Object> ctx = new HashMap<>(1);
        // Declares info as the only name the template may reference; translate later binds the
        // same key to the real map.
        ctx.put("info", Reference.create("info"));
        Format format = Format.parse(xml, ctx);

        Map<String, Object> data = new HashMap<>(1);
        data.put("info", info);
        String result = format.translate(data);
        return outputXml(result);
    }

    private String readXml(String fileName) {

        // Resolved through the class loader, so the path is relative to the classpath root; a
        // missing resource raises IscBizException.
        InputStream in = this.getClass().getClassLoader().getResourceAsStream(fileName);
        if (in == null) {
            throw new IscBizException(ResManager.loadKDString("未找到资源文件。", "ExportMetaXML_0", "isc-iscb-platform-core", new Object[0]));
        }

        String xml;
        try {
            xml = FileUtil.read(in);
        } finally {
            // Closed in finally so the stream is released even when reading fails.
            DbUtil.close(in);
        }
        return xml;
    }

    private File outputXml(String string) {
        File file = DocFileUtil.newTempXmlFile();
        OutputStream out = null;
        try {
            out = Files.newOutputStream(file.toPath());
            // Encoded explicitly as UTF-8 so the output does not depend on the platform default;
            // write failures are wrapped as OUTPUT_WRITER_FAILURE.
            out.write(string.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw CommonError.OUTPUT_WRITER_FAILURE.wrap(e);
        } finally {
            DbUtil.close(out);
        }
        return file;
    }


}
