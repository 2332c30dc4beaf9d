/*
 * Fetches the attachments of one business record and stores them as FileByteStream objects in a
 * result variable. The constructor takes the record variable's name from the schema's "var" entry
 * and the entity name from "fullname". invoke requires that variable to hold a single Map with a
 * non-null primary key value. getAttachment then lists the record's attachments for that entity
 * and key, and keeps those whose srcAttachKey matches the configured panel or field.
 */
package kd.isc.iscb.platform.core.sf.runtime.n;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.self.AttachmentUtil;
import kd.isc.iscb.platform.core.connector.self.FileByteStream;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.misc.StringUtil;

public class GetFileFromIerpApplication implements Application {

    private final String dataSchemaVarName;
    private final String entity;
    private final String attachPanel;
    private final String attachField;
    private final String resultVarName;
    private final String title;
    private final String primaryKey;
    /**
     * Assigned only in the constructor, although not declared final.
     */
    private boolean keepBreakpoint;


    public GetFileFromIerpApplication(Map<String, Object> dataSchema, String attachPanel, String attachField, String resultVarName, String title, String primaryKey, boolean keepBreakpoint) {
        this.dataSchemaVarName = D.s(dataSchema.get("var"));
        this.entity = D.s(dataSchema.get("fullname"));
        this.attachPanel = attachPanel;
        this.attachField = attachField;
        this.resultVarName = resultVarName;
        this.title = title;
        this.primaryKey = primaryKey;
        this.keepBreakpoint = keepBreakpoint;
    }

    @Override
    public void compile(VariableScope scope) {
    }

    @Override
    public void invoke(Execution e) {
        Object data = e.get(dataSchemaVarName);
        if (data == null) {
            throw new IscBizException(ResManager.loadKDString("在[%1$s]节点运行时，名为[%2$s]的变量没有赋值。", "GetFileFromIerpApplication_1", "isc-iscb-platform-core", title, dataSchemaVarName));
        }
        // A List is rejected because attachments are looked up for exactly one primary key value.
        if (data instanceof List) {
            throw new IscBizException(ResManager.loadKDString("在[%1$s]节点运行时，名为[%2$s]的变量是多值（List）类型，请赋值为单值。", "GetFileFromIerpApplication_2", "isc-iscb-platform-core", title, dataSchemaVarName));
        } else if (data instanceof Map) {
            Map<String, Object> dataMap = (Map<String, Object>) data;
            if (dataMap.get(primaryKey) == null) {
                throw new IscBizException(ResManager.loadKDString("在[%1$s]节点运行时，名为[%2$s]的变量中没有获取到主键[%3$s]的值。", "GetFileFromIerpApplication_3", "isc-iscb-platform-core", title, dataSchemaVarName, primaryKey));
            }
            getAttachment(dataMap, e);
        } else {
            throw new IscBizException(ResManager.loadKDString("在【%1$s】节点运行时，名为【%2$s】的变量值不合法，请用数据获取节点为其赋值。", "GetFileFromIerpApplication_4", "isc-iscb-platform-core", title, dataSchemaVarName));
        }
    }

    private void getAttachment(Map<String, Object> data, Execution e) {
        Object pkValue = data.get(primaryKey);
        List<Map<String, Object>> attachmentList = AttachmentUtil.getAttachmentList(this.entity, pkValue);
        List<FileByteStream> result = new ArrayList<>(attachmentList.size());
        for (Map<String, Object> attachment : attachmentList) {
            String attachKey = D.s(attachment.get("srcAttachKey"));
            // An attachment is kept when its key equals either the panel or the field name; all
            // others are skipped.
            if (!StringUtil.equals(this.attachPanel, attachKey) && !StringUtil.equals(this.attachField, attachKey)) {
                continue;
            }
            String srcUrl = D.s(attachment.get("srcUrl"));
            // Each stream is built from the attachment's srcUrl plus the whole attachment map,
            // with the value 4 << 20 (4194304) and the keepBreakpoint flag.
            FileByteStream fileStream = new FileByteStream(srcUrl, attachment, 4 << 20, keepBreakpoint);
            result.add(fileStream);
        }
        // Set even when nothing matched, so downstream nodes see an empty list rather than a stale
        // value.
        e.set(resultVarName, result);
    }

}
