/*
 * Uploads streams from a flow variable to the file server and binds each one as an attachment of a
 * single business record, as the work of a flow node. The record comes from a data-schema
 * variable, which must hold one map that has a value for the primary key. Each stream is uploaded
 * and then bound to the attachment panel, the attachment field, or both, whichever are configured.
 * One descriptor map per binding is collected into the result variable. The entity name and its
 * app id are resolved once in the constructor and reused for every run.
 */
package kd.isc.iscb.platform.core.sf.runtime.n;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.id.IDService;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.dc.f.DataFileUtils;
import kd.isc.iscb.platform.core.dc.f.script.FileUtil;
import kd.isc.iscb.platform.core.sf.file.AbstractByteStream;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.misc.StringUtil;

public class UpFileToIerpApplication implements Application {
    /**
     * Name of the flow variable that holds the record, taken from the schema's "var" entry.
     */
    private final String dataSchemaVarName;
    /**
     * Full entity name from the schema's "fullname" entry; used for metadata, upload and binding.
     */
    private final String entity;
    private final String appId;
    private final String attachPanel;

    private final String attachField;
    private final String resultVarName;
    private final String uploadVarName;
    private final String title;
    private final String primaryKey;

    public UpFileToIerpApplication(Map<String, Object> dataSchema, String attachPanel, String attachField, String resultVarName, String uploadVarName, String title,
                                   String primaryKey) {
        dataSchemaVarName = D.s(dataSchema.get("var"));
        entity = D.s(dataSchema.get("fullname"));
        // App id is looked up once here and passed to every file server upload.
        appId = EntityMetadataCache.getDataEntityType(entity).getAppId();
        this.attachPanel = attachPanel;
        this.attachField = attachField;
        this.resultVarName = resultVarName;
        this.uploadVarName = uploadVarName;
        this.title = title;
        this.primaryKey = primaryKey;
    }

    /**
     * Nothing is checked at compile time; the record and stream checks all run in invoke.
     */
    @Override
    public void compile(VariableScope scope) {
    }

    @Override
    public void invoke(Execution e) {
        Object data = e.get(dataSchemaVarName);
        // The variable is checked in this order: unset, then multi-valued, then a map; anything
        // else is rejected with the last message.
        if (data == null) {
            throw new IscBizException(ResManager.loadKDString("在【%1$s】节点运行时，名为【%2$s]的变量没有赋值。", "UpFileToIerpApplication_3", "isc-iscb-platform-core",
                new Object[] { title, dataSchemaVarName }));
        } else if (data instanceof List) {
            // A List is refused even when it holds a single record.
            throw new IscBizException(ResManager.loadKDString("在【%1$s】节点运行时，名为【%2$s】的变量是多值（List）类型，请赋值为单值。", "UpFileToIerpApplication_4",
                "isc-iscb-platform-core", new Object[] { title, dataSchemaVarName }));
        } else if (data instanceof Map) {
            Map<String, Object> dataMap = (Map<String, Object>)data;
            // A record without a primary key value stops the node before any stream is read or
            // uploaded.
            if (dataMap.get(primaryKey) == null) {
                throw new IscBizException(ResManager.loadKDString("在【%1$s】节点运行时，名为【%2$s】的变量中没有获取到主键[%3$s]的值。", "UpFileToIerpApplication_5",
                    "isc-iscb-platform-core", new Object[] { title, dataSchemaVarName, primaryKey }));
            }
            upload(dataMap, e);
        } else {
            throw new IscBizException(ResManager.loadKDString("在【%1$s】节点运行时，名为【%2$s】的变量值不合法，请用数据获取节点为其赋值。", "UpFileToIerpApplication_8",
                "isc-iscb-platform-core", new Object[] { title, dataSchemaVarName }));
        }
    }

    private void upload(Map<String, Object> data, Execution e) {
        Object pkValue = data.get(primaryKey);
        // Each entry is a descriptor map, not a plain path string.
        List<Object> paths = new ArrayList<Object>();
        List<AbstractByteStream> streams = getStream(e);
        // Every stream is checked before the first upload, so a refused stream means no file
        // reaches the server.
        checkStreams(streams);
        uploadByStream(streams, pkValue, paths);
        e.set(resultVarName, paths);
    }

    private void uploadByStream(List<AbstractByteStream> streams, Object pkValue, List<Object> paths) {
        for (AbstractByteStream stream : streams) {
            String fileName = stream.getFileName();
            String url = uploadFileToServer(stream, fileName, pkValue);
            // The stream's offset, read after the upload, is recorded as the attachment size.
            bindFileToAttachment(pkValue, fileName, url, stream.getOffset(), paths);
        }
    }

    private void bindFileToAttachment(Object pkValue, String fileName, String url, long size, List<Object> paths) {
        // With both panel and field set, each file gives two result entries; with neither, the
        // file is uploaded but nothing is added to the result.
        if (!StringUtil.isEmpty(attachPanel)) {
            bindAttachPanel(pkValue, fileName, url, size, paths);
        }
        if (!StringUtil.isEmpty(attachField)) {
            bindAttachField(pkValue, fileName, url, size, paths);
        }
    }

    private void bindAttachPanel(Object pkValue, String fileName, String url, long size, List<Object> paths) {
        // Each binding gets its own fresh id and uid, so a panel binding and a field binding of
        // the same file have different ids.
        long id = IDService.get().genLongId();
        String uid = AttachmentServiceHelper.generateUid();
        FileUtil.attachToPanel(fileName, entity, attachPanel, pkValue, uid, url, id, size);
        Map<String, Object> result = new HashMap<String, Object>(16);
        result.put("url", url);
        result.put("id", id);
        result.put("uid", uid);
        result.put("srcAttachType", "PANEL");
        result.put("srcAttachKey", attachPanel);
        result.put("srcEntity", entity);
        result.put("srcBillId", pkValue);
        result.put("name", fileName);
        result.put("bytes", size);
        paths.add(result);
    }

    private void bindAttachField(Object pkValue, String fileName, String url, long size, List<Object> paths) {
        long id = IDService.get().genLongId();
        String uid = AttachmentServiceHelper.generateUid();
        FileUtil.attachToField(fileName, uid, url, id, size);
        // The record is loaded, given the attachment reference and saved once per file, so three
        // files mean three loads and saves.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(pkValue, entity);
        FileUtil.setAttachmentRef(bill, id, attachField);
        ConnectorUtil.save(bill);
        // Same keys as the panel descriptor, with srcAttachType set to FIELD and srcAttachKey to
        // the field name.
        Map<String, Object> result = new HashMap<String, Object>(16);
        result.put("url", url);
        result.put("id", id);
        result.put("uid", uid);
        result.put("srcAttachType", "FIELD");
        result.put("srcAttachKey", attachField);
        result.put("srcEntity", entity);
        result.put("srcBillId", pkValue);
        result.put("name", fileName);
        result.put("bytes", size);
        paths.add(result);
    }

    private String uploadFileToServer(InputStream stream, String fileName, Object pkValue) {
        try {
            return DataFileUtils.uploadFileToServer(stream, fileName, appId, entity, pkValue);
        } catch (Exception exception) {
            throw new IscBizException(String.format(ResManager.loadKDString("节点【%s】运行时，文件流持久化到文件服务器失败。", "UpFileToIerpApplication_6",
                "isc-iscb-platform-core", new Object[0]), title), exception);
        }
    }

    @SuppressWarnings("unchecked")
    private List<AbstractByteStream> getStream(Execution e) {
        Object o = e.get(uploadVarName);
        // A List is returned unchecked, as in the FTP upload; non-stream elements fail only when
        // reached.
        if (o instanceof List) {
            return (List<AbstractByteStream>)o;
        }
        if (o instanceof AbstractByteStream) {
            return Collections.singletonList((AbstractByteStream)o);
        }

        // Null or any other type stops the node here, before any binding.
        String tips =
            String.format(ResManager.loadKDString("节点【%1$s】运行时，上传文件变量【%2$s】的值不是流类型。",
                "UpFileToIerpApplication_1", "isc-iscb-platform-core", new Object[0]), title, uploadVarName);
        throw new IscBizException(tips);
    }

    private void checkStreams(List<AbstractByteStream> streams) {
        for (AbstractByteStream s : streams) {
            // Streams that keep breakpoints are refused outright for upload.
            if (s.supportKeepBreakpoint()) {
                String tips = String.format(ResManager.loadKDString(
                    "节点【%1$s】运行时，因为上传文件变量【%2$s】的流对象支持保留断点，所以暂不支持这类型的流用于上传。避免中途因为网络连接失败，重试时读取的文件数据片段不完整。",
                    "UpFileToIerpApplication_7", "isc-iscb-platform-core", new Object[0]), title, uploadVarName);
                throw new IscBizException(tips);
            }
        }
    }
}
