/*
 * Serves the service flow entity's extra AI metadata operations: getOtherOperations lists five
 * operation descriptors (name, title, input and output type), and invoke sends a matching
 * operation name to the static method that does the work. A node schema comes from a JSON resource
 * under isc/sf/ when the type is mapped in SCHEMA_FILES and that resource loads; otherwise it
 * comes from the editor form's metadata schema, with extra properties appended. A link schema
 * always comes from the transition's editor form schema, with a condition script and a path
 * property appended. The batch operations loop over a "types" list and reuse the single-type
 * methods, and the element type list is returned as markdown text.
 */
package kd.isc.iscb.platform.core.ai;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.isc.ai.DoOperation;
import kd.bos.isc.ai.MetaExt;
import kd.bos.isc.ai.MetaInfo;
import kd.isc.iscb.platform.core.sf.parser.NodeCategory;
import kd.isc.iscb.platform.core.sf.parser.TransitionCategory;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;

public class ServiceFlowExtHandler implements MetaExt.ExtHandler {
    // Node types that have a static schema file under isc/sf/
    private static final Map<String, String> SCHEMA_FILES = new HashMap<String, String>();

    static {
        // Keys are node type names as passed to getNodeSchema; a type missing from this map is
        // resolved through NodeCategory.valueOf and its editor form instead.
        SCHEMA_FILES.put("ManualStarter", "manual_starter.json");
        SCHEMA_FILES.put("TimerStarter", "timer_starter.json");
        SCHEMA_FILES.put("EventStarter", "event_starter.json");
        SCHEMA_FILES.put("MessageStarter", "message_starter.json");
        SCHEMA_FILES.put("SubFlowStarter", "subflow_starter.json");
        SCHEMA_FILES.put("End", "empty_node.json");
        SCHEMA_FILES.put("EndTermination", "end_termination.json");
        SCHEMA_FILES.put("DataCopy", "data_copy.json");
        SCHEMA_FILES.put("DataCopySchema", "data_copy_schema.json");
        SCHEMA_FILES.put("DataCopyTrigger", "data_copy_trigger.json");
        SCHEMA_FILES.put("DataRetriever", "data_retriever.json");
        SCHEMA_FILES.put("FieldMapping", "field_mapping.json");
        SCHEMA_FILES.put("DataConversion", "data_conversion.json");
        SCHEMA_FILES.put("DataLoader", "data_loader.json");
        SCHEMA_FILES.put("DataComp", "data_comp.json");
        SCHEMA_FILES.put("ValueConversion", "value_conversion.json");
        SCHEMA_FILES.put("Function", "function.json");
        SCHEMA_FILES.put("Script", "script_node.json");
        SCHEMA_FILES.put("RPA", "rpa.json");
        SCHEMA_FILES.put("ApiInvoker", "api_invoker.json");
        SCHEMA_FILES.put("WebApiInvoker", "webapi_invoker.json");
        SCHEMA_FILES.put("WebApiInvokerNew", "webapi_invoker_new.json");
        SCHEMA_FILES.put("OpenAPISDKInvoker", "openapi_sdk_invoke.json");
        SCHEMA_FILES.put("EventRaiser", "event_raiser.json");
        SCHEMA_FILES.put("MessagePublisher", "message_publisher.json");
        SCHEMA_FILES.put("NoticeSender", "notice_sender.json");
        SCHEMA_FILES.put("ExternalWorkflow", "external_workflow.json");
        SCHEMA_FILES.put("TimerWaiting", "timer_waiting.json");
        SCHEMA_FILES.put("EventWaiting", "event_waiting.json");
        SCHEMA_FILES.put("MessageWaiting", "message_waiting.json");
        SCHEMA_FILES.put("BillSplitting", "bill_splitting.json");
        SCHEMA_FILES.put("SubFlow", "subflow.json");
        SCHEMA_FILES.put("DataFlowInvoke", "data_flow_invoke.json");
        SCHEMA_FILES.put("Block", "block.json");
        SCHEMA_FILES.put("LoopBlock", "loop_block.json");
        SCHEMA_FILES.put("Lane", "lane.json");
        SCHEMA_FILES.put("GetFileFromIerp", "get_file_from_ierp.json");
        SCHEMA_FILES.put("GetFileFromFtp", "get_file_from_ftp.json");
        SCHEMA_FILES.put("UpFileToIerp", "up_file_to_ierp.json");
        SCHEMA_FILES.put("UpFileToFtp", "up_file_to_ftp.json");
        SCHEMA_FILES.put("SmtpSend", "smtp_send.json");
        SCHEMA_FILES.put("Pop3Receive", "pop3_receive.json");
        SCHEMA_FILES.put("ImapReceive", "imap_receive.json");
        SCHEMA_FILES.put("ImapSearch", "imap_search.json");
        SCHEMA_FILES.put("Pop3Search", "pop3_search.json");
    }

    /**
     * Binds this handler to the isc_service_flow entity, so these operations only appear for that
     * entity.
     */
    @Override
    public String entity() {
        return "isc_service_flow";
    }

    /**
     * The entity argument is not used, so every service flow entity reports the same five
     * operations; their names must stay equal to the strings tested in invoke.
     */
    @Override
    public List<Map<String, Object>> getOtherOperations(MainEntityType entity) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(5);
        list.add(getFlowElements());
        list.add(getNodeSchema());
        list.add(getLinkSchema());
        list.add(getNodeSchemas());
        list.add(getLinkSchemas());
        return list;
    }

    /**
     * Unlike the single-node operation, the input is an object, and the list of node types is read
     * from its "types" key by extractTypes.
     */
    private Map<String, Object> getNodeSchemas() {
        Map<String, Object> op = new LinkedHashMap<String, Object>();
        op.put("name", "get_node_schemas");
        op.put("title", ResManager.loadKDString("批量获取服务流程节点的数据结构描述",
                "ServiceFlowExtHandler_13",
                "isc-iscb-platform-core", new Object[0]));

        Map<String, Object> input = new LinkedHashMap<String, Object>();
        input.put("type", "object");
        input.put("title", ResManager.loadKDString("节点类型数组，key为types",
                "ServiceFlowExtHandler_14",
                "isc-iscb-platform-core", new Object[0]));
        op.put("input", input);

        Map<String, Object> output = new LinkedHashMap<String, Object>();
        output.put("type", "object");
        op.put("output", output);
        return op;
    }

    /**
     * Same input shape as get_node_schemas, an object holding the link type array under "types",
     * with the result keyed by type.
     */
    private Map<String, Object> getLinkSchemas() {
        Map<String, Object> op = new LinkedHashMap<String, Object>();
        op.put("name", "get_link_schemas");
        op.put("title", ResManager.loadKDString("批量获取服务流程连接的数据结构描述",
                "ServiceFlowExtHandler_15",
                "isc-iscb-platform-core", new Object[0]));

        Map<String, Object> input = new LinkedHashMap<String, Object>();
        input.put("type", "object");
        input.put("title", ResManager.loadKDString("连接类型数组，key为types",
                "ServiceFlowExtHandler_16",
                "isc-iscb-platform-core", new Object[0]));
        op.put("input", input);

        Map<String, Object> output = new LinkedHashMap<String, Object>();
        output.put("type", "object");
        op.put("output", output);
        return op;
    }

    /**
     * Input is a plain string; invoke reads it through DoOperation.getId and casts it to String,
     * so it must name a TransitionCategory constant.
     */
    private Map<String, Object> getLinkSchema() {
        Map<String, Object> op = new LinkedHashMap<String, Object>();
        op.put("name", "get_link_schema");
        op.put("title", ResManager.loadKDString("获取服务流程连接的数据结构描述",
                "ServiceFlowExtHandler_0",
                "isc-iscb-platform-core", new Object[0]));

        Map<String, Object> input = new LinkedHashMap<String, Object>();
        input.put("type", "string");
        input.put("title", ResManager.loadKDString("连接类型",
                "ServiceFlowExtHandler_1",
                "isc-iscb-platform-core", new Object[0]));
        op.put("input", input);

        Map<String, Object> output = new LinkedHashMap<String, Object>();
        output.put("type", "object");
        op.put("output", output);
        return op;
    }

    /**
     * Input is a single node type string, read in invoke through DoOperation.getId and handed to
     * the static getNodeSchema.
     */
    private Map<String, Object> getNodeSchema() {
        Map<String, Object> op = new LinkedHashMap<String, Object>();
        op.put("name", "get_node_schema");
        op.put("title", ResManager.loadKDString("获取服务流程节点的数据结构描述",
                "ServiceFlowExtHandler_2",
                "isc-iscb-platform-core", new Object[0]));

        Map<String, Object> input = new LinkedHashMap<String, Object>();
        input.put("type", "string");
        input.put("title", ResManager.loadKDString("节点类型",
                "ServiceFlowExtHandler_3",
                "isc-iscb-platform-core", new Object[0]));
        op.put("input", input);

        Map<String, Object> output = new LinkedHashMap<String, Object>();
        output.put("type", "object");
        op.put("output", output);
        return op;
    }

    /**
     * No input properties are needed; the output is typed as a string because getFlowElementTypes
     * returns the raw text of a markdown resource.
     */
    private Map<String, Object> getFlowElements() {
        Map<String, Object> op = new LinkedHashMap<String, Object>();
        op.put("name", "get_flow_element_types");
        op.put("title", ResManager.loadKDString("获取服务流程节点、连接的类型清单",
                "ServiceFlowExtHandler_4",
                "isc-iscb-platform-core", new Object[0]));

        Map<String, Object> input = new LinkedHashMap<String, Object>();
        input.put("type", "object");
        op.put("input", input);

        Map<String, Object> output = new LinkedHashMap<String, Object>();
        output.put("type", "string");
        op.put("output", output);
        return op;
    }

    /**
     * Matches the operation name against the five descriptor names in turn; an unknown name
     * returns null rather than failing, and a null operation would throw because equals is called
     * on it.
     */
    @Override
    public Object invoke(String operation, Object input) {
        if (operation.equals("get_flow_element_types")) {
            return getFlowElementTypes();
        }
        if (operation.equals("get_node_schema")) {
            return ServiceFlowExtHandler.getNodeSchema((String) DoOperation.getId(input));
        }
        if (operation.equals("get_link_schema")) {
            return ServiceFlowExtHandler.getLinkSchema((String) DoOperation.getId(input));
        }
        if (operation.equals("get_node_schemas")) {
            return ServiceFlowExtHandler.getNodeSchemas(extractTypes(input));
        }
        if (operation.equals("get_link_schemas")) {
            return ServiceFlowExtHandler.getLinkSchemas(extractTypes(input));
        }
        return null;
    }

    /**
     * Returns the "types" list itself when input is a Map holding a List there; any other input,
     * or a missing or non-list value, gives an empty list, which makes the batch methods return an
     * empty map.
     */
    @SuppressWarnings("unchecked")
    private static List<String> extractTypes(Object input) {
        if (input instanceof Map<?, ?>) {
            Object types = ((Map<String, Object>) input).get("types");
            if (types instanceof List<?>) {
                return (List<String>) types;
            }
        }
        return new java.util.ArrayList<String>();
    }

    /**
     * Builds an insertion-ordered map from type to schema. Null entries and repeats are skipped,
     * and a type whose lookup throws is stored with a null value so one bad type does not fail the
     * batch. For example, ["Script", "Script", "Bogus"] yields two keys: Script with its schema
     * and Bogus with null, provided the lookup of "Bogus" throws.
     */
    public static Map<String, Object> getNodeSchemas(List<String> types) {
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        if (types == null) {
            return result;
        }
        for (String type : types) {
            // containsKey also matches a type stored with a null value after a failure, so a
            // failed type is not retried when it appears again.
            if (type == null || result.containsKey(type)) {
                continue;
            }
            try {
                result.put(type, getNodeSchema(type));
            } catch (Exception ex) {
                result.put(type, null);
            }
        }
        return result;
    }

    /**
     * Same loop as getNodeSchemas, but it resolves each type through getLinkSchema.
     */
    public static Map<String, Object> getLinkSchemas(List<String> types) {
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        if (types == null) {
            return result;
        }
        for (String type : types) {
            if (type == null || result.containsKey(type)) {
                continue;
            }
            try {
                result.put(type, getLinkSchema(type));
            } catch (Exception ex) {
                result.put(type, null);
            }
        }
        return result;
    }

    /**
     * The type must be a TransitionCategory name. The schema returned by MetaInfo.getSchema is
     * changed in place, so it needs a modifiable list under "object_properties".
     */
    public static Object getLinkSchema(String type) {
        String formId = TransitionCategory.valueOf(type).getEditorForm();
        Map<String, Object> schema = MetaInfo.getSchema(formId);
        // A CompensationTransition gets no condition script property; every other transition type
        // gets one before the path property is added.
        if (!"CompensationTransition".equals(type)) {
            mergeConditionSchema(schema);
        }
        return mergePathSchema(schema);
    }

    /**
     * Appends a string property named "script" for the LifeScript condition to the end of the
     * schema's property list; it returns nothing because it only changes the map it is given.
     */
    private static void mergeConditionSchema(Map<String, Object> schema) {
        @SuppressWarnings("unchecked")
        List<Object> properties = (List<Object>) schema.get("object_properties");

        Map<String, Object> script = new LinkedHashMap<String, Object>();
        script.put("name", "script");
        script.put("type", "string");
        script.put("title", ResManager.loadKDString("LifeScript语法编写的条件",
                "ServiceFlowExtHandler_5",
                "isc-iscb-platform-core", new Object[0]));
        properties.add(script);
    }

    /**
     * Appends the "path" string property and returns the same map. Following its title, a value
     * such as "right:0|left:12" means the link leaves the right edge at its centre and enters the
     * left edge offset by 12 pixels.
     */
    private static Object mergePathSchema(Map<String, Object> schema) {
        @SuppressWarnings("unchecked")
        List<Object> properties = (List<Object>) schema.get("object_properties");

        Map<String, Object> path = new LinkedHashMap<String, Object>();
        path.put("name", "path");
        path.put("type", "string");
        path.put("title", ResManager.loadKDString("连接的路径，格式：`{from_edge}:{from_offset}|{to_edge}:{to_offset}`，描述起点/终点边中心偏移量。edge的值为：bottom,top,left,right；offset的值为整数，单位像素。",
                "ServiceFlowExtHandler_6",
                "isc-iscb-platform-core", new Object[0]));
        properties.add(path);
        return schema;
    }

    /**
     * Tries the static resource first and returns it exactly as parsed, so static schemas receive
     * neither the script nor the coordinate property appended below.
     */
    public static Object getNodeSchema(String type) {
        String schemaFile = SCHEMA_FILES.get(type);
        if (schemaFile != null) {
            Object staticSchema = loadStaticSchema("isc/sf/" + schemaFile);
            if (staticSchema != null) {
                return staticSchema;
            }
        }
        // Reached when the type has no mapped file or loadStaticSchema returned null;
        // NodeCategory.valueOf must accept the type here or the call throws.
        String formId = NodeCategory.valueOf(type).getEditorForm();
        Map<String, Object> schema = MetaInfo.getSchema(formId);
        // Script is mapped to script_node.json, so the script property is only merged here when
        // that resource is absent or fails to parse.
        if ("Script".equals(type)) {
            mergeScriptSchema(schema);
        }
        return mergeCoordinateSchema(schema);
    }

    /**
     * Returns null both for a missing resource and for any read or JSON parse failure, which sends
     * getNodeSchema to its metadata fallback; the stream is closed in finally on every path after
     * it is opened.
     */
    private static Object loadStaticSchema(String resourcePath) {
        InputStream is = ServiceFlowExtHandler.class.getClassLoader().getResourceAsStream(resourcePath);
        if (is == null) {
            return null;
        }
        try {
            String content = NetUtil.readText(is, "utf-8");
            return Json.toObject(content);
        } catch (Exception e) {
            return null;
        } finally {
            DbUtil.close(is);
        }
    }

    /**
     * Adds a "script" string property for the node's LifeScript body to the end of the editor
     * form's property list.
     */
    private static void mergeScriptSchema(Map<String, Object> schema) {
        @SuppressWarnings("unchecked")
        List<Object> properties = (List<Object>) schema.get("object_properties");

        Map<String, Object> script = new LinkedHashMap<String, Object>();
        script.put("name", "script");
        script.put("type", "string");
        script.put("title", ResManager.loadKDString("LifeScript语法编写的脚本",
                "ServiceFlowExtHandler_7",
                "isc-iscb-platform-core", new Object[0]));
        properties.add(script);
    }

    /**
     * Appends a "coordinate" object property holding x, y, height and width integer sub-properties
     * in a nested "object_properties" list, then returns the same schema map.
     */
    private static Object mergeCoordinateSchema(Map<String, Object> schema) {
        @SuppressWarnings("unchecked")
        List<Object> properties = (List<Object>) schema.get("object_properties");

        Map<String, Object> coordinate = new LinkedHashMap<String, Object>();
        // The map is added before it is filled; because the list holds a reference, the entries
        // put afterwards still show up in the schema.
        properties.add(coordinate);
        coordinate.put("name", "coordinate");
        coordinate.put("type", "object");
        coordinate.put("title", ResManager.loadKDString("节点位置及大小，单位像素",
                "ServiceFlowExtHandler_8",
                "isc-iscb-platform-core", new Object[0]));

        List<Object> co_properties = new ArrayList<Object>();
        coordinate.put("object_properties", co_properties);

        co_properties.add(integerProperty("x", ResManager.loadKDString("X坐标", "ServiceFlowExtHandler_9", "isc-iscb-platform-core", new Object[0])));
        co_properties.add(integerProperty("y", ResManager.loadKDString("Y坐标", "ServiceFlowExtHandler_10", "isc-iscb-platform-core", new Object[0])));
        co_properties.add(integerProperty("height", ResManager.loadKDString("节点高度", "ServiceFlowExtHandler_11", "isc-iscb-platform-core", new Object[0])));
        co_properties.add(integerProperty("width", ResManager.loadKDString("节点宽度", "ServiceFlowExtHandler_12", "isc-iscb-platform-core", new Object[0])));

        return schema;
    }

    /**
     * Builds one schema property map with the type tag "int", in the same name/type/title layout
     * as the other appended properties.
     */
    private static Object integerProperty(String name, String title) {
        Map<String, Object> p = new LinkedHashMap<String, Object>();
        p.put("name", name);
        p.put("type", "int");
        p.put("title", title);
        return p;
    }

    /**
     * Returns the markdown resource as UTF-8 text, or null when it is not on the classpath; any
     * exception thrown while reading is not caught here and passes to the caller after the stream
     * is closed.
     */
    public static String getFlowElementTypes() {
        String path = "isc/ai/skills/sf/service_flow_elements.md";
        InputStream is = ServiceFlowExtHandler.class.getClassLoader().getResourceAsStream(path);
        try {
            return is == null ? null : NetUtil.readText(is, "utf-8");
        } finally {
            DbUtil.close(is);
        }
    }
}
