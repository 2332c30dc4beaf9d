/*
 * Checks an upload-file node's configuration map and turns it into a runtime application attached
 * to the node. parse runs its checks in a fixed order, and the first one that fails throws. It
 * checks the data schema entry and its flow variable, then looks up the integration object and
 * requires a single primary key field. It then requires the variable's defined type to match the
 * schema id, at least one upload target (panel or field), and existing result and upload
 * variables. Only when every check passes are the collected values handed to an
 * UpFileToIerpApplication, which is given to node.biz.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.platform.core.sf.runtime.n.UpFileToIerpApplication;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.flow.core.VariableBuilder;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.misc.StringUtil;

public class UpFileToIerpParser implements NodeParser {

    @Override
    public void parse(NodeBuilder node, Map<String, Object> item) {
        String title = D.s(item.get("title"));

        // The data schema map supplies the "var", "id" and "name" entries used below, so it is
        // checked first.
        Map<String, Object> dataSchema = (Map<String, Object>) item.get("data_schema");
        if (dataSchema == null) {
            String tips = String.format(ResManager.loadKDString("节点【%s】的苍穹单据字段为必填项。",
                    "UpFileToIerpParser_1", "isc-iscb-platform-core"), title);
            throw new IscBizException(tips);
        }

        String dataSchemaVarName = D.s(dataSchema.get("var"));
        // This must run before the getVariable call further down, which dereferences the variable
        // directly and would fail with a NullPointerException instead of this readable message.
        checkVariableExists(node, dataSchemaVarName, title);

        DynamicObject metaschema = MetaDataSchema.get(D.l(dataSchema.get("id")));
        if (metaschema == null) {
            String tips = String.format(ResManager.loadKDString("节点【%s】的苍穹单据字段关联的集成对象不存在，请检查该集成对象是否存在。",
                    "UpFileToIerpParser_3", "isc-iscb-platform-core"), title);
            throw new IscBizException(tips);
        }

        // getPrimaryKey gives null both when no property is flagged and when flagged properties
        // disagree, so one message covers both cases.
        String primaryKey = getPrimaryKey(metaschema);
        if (primaryKey == null) {
            String tips = String.format(ResManager.loadKDString("节点【%s】的苍穹单据字段，没有获取到集成对象的主键字段，请检查集成对象的属性是否同步了主键字段。",
                    "UpFileToIerpParser_4", "isc-iscb-platform-core"), title);
            throw new IscBizException(tips);
        }

        // The variable's "define" attribute holds, under "type", the id of the resource the flow
        // imported for this variable.
        Map<String, Object> define = (Map<String, Object>) node.getVariable(dataSchemaVarName).getAttribute("define");
        long flowResId = D.l(define.get("type"));
        String flowResName = D.s(define.get("title"));
        long nodeResId = D.l(dataSchema.get("id"));
        // Example: the node references schema id 1001 but the flow variable's type is 1002. This
        // throws IllegalArgumentException, not IscBizException, and the message joins both
        // resources' names and ids.
        if (flowResId != nodeResId) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("请检查［%s］节点的苍穹单据字段设置，是否流程属性更改了资源但此节点未相应调整。",
                    "UpFileToIerpParser_9", "isc-iscb-platform-core"), title)
                + String.format(ResManager.loadKDString("节点当前引用的资源是[%1$s（%2$s）]，而流程引入的资源是[%3$s（%4$s）]",
                    "UpFileToIerpParser_10", "isc-iscb-platform-core"), dataSchema.get("name"), dataSchema.get("id"), flowResName, flowResId));
        }
        String attachPanel = D.s(item.get("attach_panel"));
        String attachField = D.s(item.get("attach_field"));
        // Either target is enough. Both may be set, and both are passed on as they are.
        if (StringUtil.isEmpty(attachPanel) && StringUtil.isEmpty(attachField)) {
            String tips = String.format(ResManager.loadKDString("节点【%s】的附件面板或附件字段至少选择一项，才能确定上传目标。",
                    "UpFileToIerpParser_5", "isc-iscb-platform-core"), title);
            throw new IscBizException(tips);
        }

        Map<String, Object> resultVarMap = (Map<String, Object>) item.get("result_var");
        if (resultVarMap == null) {
            String tips = String.format(ResManager.loadKDString("节点【%s】的URL变量为必填项。",
                    "UpFileToIerpParser_6", "isc-iscb-platform-core"), title);
            throw new IscBizException(tips);
        }
        String resultVarName = D.s(resultVarMap.get("var"));
        checkVariableExists(node, resultVarName, title);

        Map<String, Object> uploadVarMap = (Map<String, Object>) item.get("upload_var");
        if (uploadVarMap == null) {
            String tips = String.format(ResManager.loadKDString("节点【%s】的上传文件变量为必填项。",
                    "UpFileToIerpParser_7", "isc-iscb-platform-core"), title);
            throw new IscBizException(tips);
        }

        String uploadVarName = D.s(uploadVarMap.get("var"));
        checkVariableExists(node, uploadVarName, title);

        // primaryKey is the single field name getPrimaryKey resolved. attachPanel or attachField
        // may be empty when the other one is set.
        Application app = new UpFileToIerpApplication(dataSchema, attachPanel, attachField, resultVarName, uploadVarName, title, primaryKey);
        node.biz(app);
    }

    /**
     * Returns normally only when the flow has a variable by this name; otherwise it throws, naming
     * both the node and the variable.
     */
    private void checkVariableExists(NodeBuilder node, String varName, String title) {
        VariableBuilder variable = node.getVariable(varName);
        if (variable == null) {
            String tips = String.format(ResManager.loadKDString("节点【%1$s】选择的变量【%2$s】不存在，请确认选择的变量名和流程属性中定义的变量是否一致。",
                    "UpFileToIerpParser_2", "isc-iscb-platform-core"), title, varName);
            throw new IscBizException(tips);
        }
    }

    /**
     * 获取集成对象中标注为主键的字段名称
     *
     * @param metaschema 集成对象
     * @return 主键字段名称，没有或有多个不同主键时为null
     */
    private String getPrimaryKey(DynamicObject metaschema) {
        // Walks the property entries and keeps the first flagged name. A repeat of the same name
        // is accepted. Flags on "id" and "id" give "id", flags on "id" and "code" give null, and
        // no flags at all also leaves null.
        String pk = null;
        for (DynamicObject item : metaschema.getDynamicObjectCollection("prop_entryentity")) {
            if (item.getBoolean("is_primary_key")) {
                String field = D.s(item.get("prop_name"));
                if (pk != null && !field.equals(pk)) {
                    // 有多个主键
                    return null;
                }
                pk = field;
            }
        }
        return pk;
    }

}
