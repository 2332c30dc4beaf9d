/*
 * Adapts the AI assistant's metadata layer to the integration platform. The constructor registers
 * the per-entity handlers that add extra operations. checkPermission and checkButtonPermission
 * decide, from entity and operation names and the production-environment flag, which calls may go
 * ahead. getAiModel checks the tenant licence, then builds a model from the provider stored in the
 * cached app parameters. getEntityList loads form entity records and filters them through
 * isIgnored, which in turn uses containsNumber and the excludes set.
 */
package kd.isc.iscb.platform.core.ai;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.encrypt.Encrypters;
import kd.bos.isc.ai.AiModel;
import kd.bos.isc.ai.AiUtil;
import kd.bos.isc.ai.MetaExt;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.app.AppParameterServiceHelper;
import kd.isc.iscb.platform.core.license.n.LicenseCache;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.misc.SystemContext;

public class IscMetaExt extends MetaExt {
    /**
     * Each handler answers for the one entity name it returns; for example,
     * MetadataSchemaExtHandler below adds get_properties and get_table_fields to
     * isc_metadata_schema.
     */
    public IscMetaExt() {
        register(new ConnectionExtHandler());
        register(new MetadataSchemaExtHandler());
        register(new DataCopySchemaExtHandler());
        register(new DataCopyTriggerExtHandler());
        register(new ServiceFlowExtHandler());
    }

    @Override
    public void checkPermission(String entity, String operation) {
        // This name test runs before the prefix test, so an entity such as isc_x_log is refused
        // for every operation even though it starts with isc_.
        if (entity.endsWith("_log") || entity.endsWith("_inst") || entity.endsWith("_stream") || entity.endsWith("_trace") || entity.contains("mq_data")) {
            throw new UnsupportedOperationException("Without permission : " + entity + "." + operation);
        }
        if (entity.startsWith("isc_") || entity.startsWith("iscx_")) {
            // Write-style operations are blocked only when SystemContext reports a production
            // environment; elsewhere they pass.
            if ("create".equals(operation) || "patch".equals(operation) || "start".equals(operation) || "execute".equals(operation) || "save".equals(operation)) {
                if (SystemContext.isProcEnv()) {
                    throw new UnsupportedOperationException("The system is a product env.");
                }
            } else if ("query".equals(operation) || "get_details".equals(operation)) {
                // Reads are allowed on isc_/iscx_ entities except MQ server and database link
                // records; any operation name not listed in either branch is allowed.
                if (entity.startsWith("isc_mq_server") || entity.startsWith("isc_database_link")) {
                    throw new UnsupportedOperationException("Without permission : " + entity + "." + operation);
                }
            }
            return;
        }
        // Any entity outside the isc_ and iscx_ prefixes is refused, whatever the operation.
        throw new UnsupportedOperationException("Without permission : " + entity + "." + operation);
    }

    @Override
    public void checkButtonPermission(String operation) {
        if (SystemContext.isProcEnv()) {
            throw new UnsupportedOperationException("The system is a product env.");
        }
    }

    @Override
    public AiModel getAiModel(String scenario) {
        // The licence check comes before any parameter is read, so a tenant with zero connection
        // licences gets the purchase tip even when a provider is configured.
        int count = LicenseCache.getTenant().getTotalLicenseCount();
        if (count < 1) {
            String tips = ResManager.loadKDString("当前环境没有集成云连接许可；请购买至少1个集成云连接许可，才可以使用AI助手。", "IscMetaExt_6", "isc-iscb-platform-core");
            IscBizException e = new IscBizException(tips);
            // An empty stack trace makes the exception carry only the localized tip.
            e.setStackTrace(new StackTraceElement[0]);
            throw e;
        }
        Map<String, Object> params = AppParameterServiceHelper.getAllParametersFromCache();
        // Only the values "deepseek" and "kdmaas" build a model; an unset or other value ends in
        // the configuration hint below.
        String provider = D.s(params.get("isc_ai_model_provide"));
        String model = D.s(params.get("isc_ai_model"));
        if ("deepseek".equals(provider)) {
            return buildDeepseekModel(model, D.s(params.get("isc_ai_api_key")));
        }
        if ("kdmaas".equals(provider)) {
            return buildKdmaasModel(model, scenario, D.s(params.get("isc_ai_kdmaas_url")));
        }
        throw new IscBizException(ResManager.loadKDString("请到集成工具-集成智能机器人列表页，选择集成云AI助手（ISCB_CloudAIAssistantEX），并配置服务器实例，再重试。", "IscMetaExt_5", "isc-iscb-platform-core"));
    }

    private AiModel buildDeepseekModel(String model, String encryptedApiKey) {
        // Falls back to the configured key, decrypting it when possible
        String apiKey = AiUtil.getDeepseekApiKey();
        // The stored parameter is consulted only when AiUtil returns an empty key; if decoding
        // throws, the stored text itself is used as the key.
        if (StringUtil.isEmpty(apiKey) && !StringUtil.isEmpty(encryptedApiKey)) {
            try {
                apiKey = Encrypters.decode(encryptedApiKey);
            } catch (Exception ignore) {
                apiKey = encryptedApiKey;
            }
        }

        AiModel.Config config = new AiModel.Config()
                .model(model)
                .apiKey(apiKey);
        return AiModel.of("deepseek", config);
    }

    private AiModel buildKdmaasModel(String model, String scenario, String url) {
        // Requests are tagged with source code AI_ISCB and with the scenario passed to getAiModel
        // as the scene id.
        Map<String, String> headers = new HashMap<>();
        headers.put("x-report-sourcecode", "AI_ISCB");
        headers.put("x-report-sceneid", scenario);
        AiModel.Config config = new AiModel.Config().model(model).headers(headers).agentCode("AI_ISCB").url(url);
        return AiModel.of("kdmaas", config);
    }

    @Override
    public Map<String, String> getEntityList() {
        // Keeps entities whose table name and primary key field differ from a single space, that
        // are bill or base form models, and whose id begins with "isc".
        QFilter q1 = new QFilter("tablename", "!=", " ");
        QFilter q2 = new QFilter("pkfieldname", "!=", " ");
        QFilter q3 = new QFilter("modeltype", "in", new String[]{"BillFormModel", "BaseFormModel"});
        QFilter q4 = new QFilter("id", "like", "isc%");
        DynamicObject[] entities = BusinessDataServiceHelper.load("bos_entityinfo", "id,name", new QFilter[]{q1, q2, q3, q4});
        // Maps entity id to display title; ids that isIgnored rejects are left out.
        Map<String, String> map = new HashMap<>(entities.length);
        for (DynamicObject obj : entities) {
            String title = String.valueOf(obj.get("name"));
            String name = String.valueOf(obj.get("id"));
            if (!isIgnored(title, name)) {
                // Only iscx_resource gets a localized description appended to its title, after a "
                // - " separator.
                if ("iscx_resource".equals(name)) {
                    String text = ResManager.loadKDString("包含数据流节点定义和数据流程图定义，提供可视化节点编排，用于复杂的流式数据集成", "IscMetaExt_4", "isc-iscb-platform-core");
                    title = title + " - " + text;
                }
                map.put(name, title);
            }
        }
        return map;
    }

    /**
     * Returns true on the first rule that matches: a name outside isc_/iscx_, a title marked
     * deprecated or template or ending in demo or wizard, a name fragment such as demo, test or
     * _es, any digit, or an exact excluded name. For example, isc_copy2 is dropped by the digit
     * rule.
     */
    private static boolean isIgnored(String title, String name) {
        if (!(name.startsWith("isc_") || name.startsWith("iscx_"))) {
            return true;
        }
        if (title.contains(ResManager.loadKDString("废弃", "IscMetaExt_0", "isc-iscb-platform-core")) || title.contains(ResManager.loadKDString("模板", "IscMetaExt_1", "isc-iscb-platform-core")) || title.endsWith(ResManager.loadKDString("演示", "IscMetaExt_2", "isc-iscb-platform-core")) || title.endsWith("demo") || title.endsWith(ResManager.loadKDString("向导", "IscMetaExt_3", "isc-iscb-platform-core"))) {
            return true;
        }
        if (name.startsWith("isc_database_link_") || name.contains("demo") || name.contains("test") || name.endsWith("_es")) {
            return true;
        }
        if (containsNumber(name)) {
            return true;
        }
        return excludes.contains(name);
    }

    /**
     * Only ASCII digits 0 to 9 count.
     */
    private static boolean containsNumber(String name) {
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c >= '0' && c <= '9') {
                return true;
            }
        }
        return false;
    }

    /**
     * Exact entity ids, checked last in isIgnored, that are hidden even when all other rules let
     * them through.
     */
    private static final Set<String> excludes = new HashSet<>();

    static {
        excludes.add("isc_apic_script_x");
        excludes.add("isc_cn_config");
        excludes.add("isc_cn_config_yunzhijia");
        excludes.add("isc_connection_type_x");
        excludes.add("isc_interface_category");
        excludes.add("isc_agent_test");
        excludes.add("isc_class");
        excludes.add("isc_copy_to_db");
        excludes.add("isc_easguideconfig");
        excludes.add("isc_easguideconfig");
        excludes.add("isc_datarevwrite");
        excludes.add("isc_easguide");
    }
}
