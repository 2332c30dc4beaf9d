/*
 * Validates a field-mapping node, builds an in-memory "isc_data_copy" record describing how source
 * fields map to target fields, and attaches a FieldMappingApplication built from it. parse
 * requires both schema maps, reads their variable names, and calls createSchema. createSchema
 * asserts that both flow variables exist, are integration objects with positive type ids, and that
 * any value conversion rules resolve. checkVariables then checks the node's own view of the
 * variables. Nothing here persists the record; it is handed to the application together with the
 * target variable's array flag and is_safe_mode.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.Assert;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.DataTypeCategory;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.platform.core.sf.runtime.n.FieldMappingApplication;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.FlowBuilder;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.flow.core.VariableBuilder;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 字段映射节点解析器
 */
public class FieldMappingParser implements NodeParser, Const {

    private static final String FIELD_VALUE_CONVER_RULE = "value_conver_rule";
    private static final String MAPPING_ENTRIES = "mapping_entries";

    @Override
    public void parse(NodeBuilder node, Map<String, Object> item) {
        Map<String, Object> src = (Map<String, Object>) item.get("source_schema");
        Map<String, Object> tar = (Map<String, Object>) item.get("target_schema");
        if (src == null || tar == null) {
            throw new IscBizException(String.format(ResManager.loadKDString("节点［%s］源对象或目标对象变量为必填项。", "FieldMappingParser_14", "isc-iscb-platform-core"), node.getTitle()));
        }
        String srcName = D.s(src.get("var"));
        String tarName = D.s(tar.get("var"));
        String title = D.s(item.get("title"));
        List<Map<String, Object>> array = (List<Map<String, Object>>) item.get(MAPPING_ENTRIES);
        // createSchema runs first, so a variable missing from the flow fails with its assertion
        // message before checkVariables is reached.
        DynamicObject schema = createSchema(node, srcName, tarName, array);
        checkVariables(node, srcName, tarName, title);
        // getVariable(tarName) cannot be null here, because checkVariables has already thrown in
        // that case.
        Application app = new FieldMappingApplication(schema, srcName, tarName, title, node.getVariable(tarName).isArray(), D.x(item.get("is_safe_mode")));
        node.biz(app);
    }

    /**
     * Returns quietly when both variables exist. Otherwise the message names the source variable
     * if it is missing, or the target variable when only that one is missing.
     */
    private void checkVariables(NodeBuilder node, String srcVarName, String tarVarName, String title) {
        VariableBuilder srcVariable = node.getVariable(srcVarName);
        VariableBuilder tarVariable = node.getVariable(tarVarName);
        if (null != srcVariable && null != tarVariable) return;
        throw new KDBizException(String.format(ResManager.loadKDString("节点 (%1$s) ,来源数据变量(%2$s)不存在", "FieldMappingParser_15", "isc-iscb-platform-core"), title, (null == srcVariable) ? srcVarName : tarVarName));
    }

    /**
     * Each validation step throws through Assert with the node title and variable name, so the
     * record is built only when both sides are integration objects with ids. Mapping rows are
     * copied field by field from the node config, and a row's rule alias is resolved to its
     * record.
     */
    private DynamicObject createSchema(NodeBuilder node, String srcName, String tarName, List<Map<String, Object>> array) {
        FlowBuilder flow = node.getFlowBuilder();
        VariableBuilder srcVar = flow.getVariable(srcName);
        Assert.notNull(srcVar, String.format(ResManager.loadKDString("节点［%1$s］源对象变量（%2$s）不存在", "FieldMappingParser_16", "isc-iscb-platform-core"), node.getTitle(), srcName));
        VariableBuilder tarVar = flow.getVariable(tarName);
        Assert.notNull(tarVar, String.format(ResManager.loadKDString("节点［%1$s］目标对象变量（%2$s）不存在", "FieldMappingParser_17", "isc-iscb-platform-core"), node.getTitle(), tarName));
        Map<String, Object> srcVarDef = ServiceFlowParser.getDefine(srcVar);
        boolean srcVarIsMeta = DataTypeCategory.ISC_METADATA_SCHEMA.name().equals(srcVarDef.get("category"));
        Assert.isTrue(srcVarIsMeta, String.format(ResManager.loadKDString("节点［%1$s］源对象变量（%2$s）的类别不是集成对象。", "FieldMappingParser_18", "isc-iscb-platform-core"), node.getTitle(), srcName));

        // The definition's "type" holds the integration object id and must be positive to count as
        // specified.
        long srcId = D.l(srcVarDef.get("type"));
        Assert.isTrue(srcId > 0, String.format(ResManager.loadKDString("节点［%1$s］源对象变量（%2$s）在流程属性中的集成对象未指定。", "FieldMappingParser_19", "isc-iscb-platform-core"), node.getTitle(), srcName));

        Map<String, Object> tarVarDef = ServiceFlowParser.getDefine(tarVar);
        boolean tarVarIsMeta = DataTypeCategory.ISC_METADATA_SCHEMA.name().equals(tarVarDef.get("category"));
        Assert.isTrue(tarVarIsMeta, String.format(ResManager.loadKDString("节点［%1$s］目标对象变量（%2$s）的类别不是集成对象。", "FieldMappingParser_20", "isc-iscb-platform-core"), node.getTitle(), tarName));
        long tarId = D.l(tarVarDef.get("type"));
        Assert.isTrue(tarId > 0, String.format(ResManager.loadKDString("节点［%1$s］目标对象变量（%2$s）在流程属性中的集成对象未指定。", "FieldMappingParser_21", "isc-iscb-platform-core"), node.getTitle(), tarName));

        // These records are read only for their group_id, which becomes data_source_id and
        // data_target_id below.
        DynamicObject srcMetadataSchema = MetaDataSchema.get(srcId);
        DynamicObject tarMetadataSchema = MetaDataSchema.get(tarId);

        // 构建临时方案
        DynamicObject dataCopy = BusinessDataServiceHelper.newDynamicObject("isc_data_copy");
        DynamicObjectCollection mappingEntries = dataCopy.getDynamicObjectCollection(MAPPING_ENTRIES);

        //若指定了字段值转换规则，则创建方案时需要新增字段值转换规则
        if (!CollectionUtils.isEmpty(array)) {
            for (Map<String, Object> map : array) {
                DynamicObject entry = mappingEntries.addNew();
                entry.set("mapping_tar_column", map.get("mapping_tar_column"));
                entry.set("tar_desc", map.get("tar_desc"));
                entry.set("candidate_key", map.get("candidate_key"));
                entry.set("fixed_value", map.get("fixed_value"));
                entry.set("mapping_src_column", map.get("mapping_src_column"));
                entry.set("src_desc", map.get("src_desc"));
                entry.set("aggr_fn", map.get("aggr_fn"));

                //若指定了值转换规则的别名
                String valueConverRule = D.s(map.get(FIELD_VALUE_CONVER_RULE));
                if (!StringUtil.isEmpty(valueConverRule)) {
                    // The alias is resolved as a flow resource and must have the entity type
                    // "isc_value_conver_rule". The rule's record, not the alias, is stored on the
                    // row.
                    Resource rule = ServiceFlowParser.getResource(node.getFlowBuilder(), valueConverRule, node.getTitle());
                    Assert.notNull(rule, String.format(ResManager.loadKDString("节点［%1$s］的值转换规则（%2$s）不存在", "FieldMappingParser_22", "isc-iscb-platform-core"), node.getTitle(), valueConverRule));
                    boolean equals = "isc_value_conver_rule".equals(rule.getCategory().getEntityType());
                    Assert.isTrue(equals, String.format(ResManager.loadKDString("节点［%1$s］的别名为（%2$s）不是值转换规则类型。", "FieldMappingParser_23", "isc-iscb-platform-core"), node.getTitle(), valueConverRule));
                    entry.set(FIELD_VALUE_CONVER_RULE, rule.getDynamicObject());
                } else {
                    // An explicit null marks a row with no conversion rule.
                    entry.set(FIELD_VALUE_CONVER_RULE, null);
                }
            }
        }

        // Status "C", enable "1" and mode "ResumeOnError" are fixed for every generated record.
        // The number is built from the variable names, so source "a" and target "b" give
        // "field_mapping_a-b_tmp_schema".
        dataCopy.set("source_schema_id", srcId);
        dataCopy.set("target_schema_id", tarId);
        dataCopy.set("data_source_id", srcMetadataSchema.getLong("group_id"));
        dataCopy.set("data_target_id", tarMetadataSchema.getLong("group_id"));
        dataCopy.set("status", "C");
        dataCopy.set("enable", "1");
        dataCopy.set("mode", "ResumeOnError");
        dataCopy.set("number", "field_mapping_" + srcName + "-" + tarName + "_tmp_schema");
        dataCopy.set("name", ResManager.loadKDString("服务流程字段映射节点产生的临时方案", "FieldMappingParser_13", "isc-iscb-platform-core"));
        // 不需要解析将字段映射都复制到临时方案中
        dataCopy.set(MAPPING_ENTRIES, mappingEntries);
        return dataCopy;
    }
}
