/*
 * Adds two AI operations to the isc_metadata_schema entity: get_properties and get_table_fields.
 * getOtherOperations describes both: each takes a schema id as a long and returns an array of
 * objects. invoke sends the call to the matching static method by operation name. Both methods
 * load the schema record through MetaDataSchema from the id in the input. get_properties walks the
 * record's property entries and expands enum, ref and entries fields by looking up another schema
 * with the same group_id and a number equal to the field's data_schema. get_table_fields reads the
 * live table columns through the data source's database link.
 */
package kd.isc.iscb.platform.core.ai;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.isc.ai.DoOperation;
import kd.bos.isc.ai.MetaExt;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.platform.core.cache.data.DataSource;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;

public class MetadataSchemaExtHandler implements MetaExt.ExtHandler {
    @Override
    public String entity() {
        return "isc_metadata_schema";
    }

    @Override
    public List<Map<String, Object>> getOtherOperations(MainEntityType entity) {
        // The list order is the order in which the two operations are described.
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(2);
        list.add(getPropertiesOperation());
        list.add(getTableFieldsOperation());
        return list;
    }

    static Map<String, Object> getPropertiesOperation() {
        // LinkedHashMap keeps the keys in insertion order: name, title, input, output.
        Map<String, Object> op = new LinkedHashMap<String, Object>();
        op.put("name", "get_properties");
        op.put("title", ResManager.loadKDString("获取集成对象的字段描述", "MetadataSchemaExtHandler_0", "isc-iscb-platform-core"));
        Map<String, Object> input = new LinkedHashMap<String, Object>();
        input.put("type", "long");
        input.put("title", ResManager.loadKDString("集成对象ID", "MetadataSchemaExtHandler_1", "isc-iscb-platform-core"));
        op.put("input", input);
        Map<String, Object> output = new LinkedHashMap<String, Object>();
        output.put("type", "array");
        output.put("item_type", "object");
        op.put("output", output);
        return op;
    }

    static Map<String, Object> getTableFieldsOperation() {
        // Same shape as get_properties; only the name and title differ.
        Map<String, Object> op = new LinkedHashMap<String, Object>();
        op.put("name", "get_table_fields");
        op.put("title", ResManager.loadKDString("获取集成对象的数据表字段", "MetadataSchemaExtHandler_5", "isc-iscb-platform-core"));
        Map<String, Object> input = new LinkedHashMap<String, Object>();
        input.put("type", "long");
        input.put("title", ResManager.loadKDString("集成对象ID", "MetadataSchemaExtHandler_1", "isc-iscb-platform-core"));
        op.put("input", input);
        Map<String, Object> output = new LinkedHashMap<String, Object>();
        output.put("type", "array");
        output.put("item_type", "object");
        op.put("output", output);
        return op;
    }

    @Override
    public Object invoke(String operation, Object input) {
        // An unknown operation name returns null rather than throwing.
        if (operation.equals("get_properties")) {
            return getProperties(input);
        } else if (operation.equals("get_table_fields")) {
            return getTableFields(input);
        }
        return null;
    }

    static Object getTableFields(Object input) {
        DynamicObject obj = getDynamicObject(input);
        // Failures in this method come back as message strings rather than exceptions, so the
        // caller receives the text as the result.
        String table_name = D.s(obj.getString("table_name"));
        if (table_name == null) {
            return "table_name is empty";
        }
        // The database link comes from the data source named by the schema's group_id; 0 means no
        // connection is set.
        long dbLink = DataSource.get(obj.getLong("group_id")).getDbLink();
        if (dbLink == 0) {
            return "connection is not set";
        }
        // popResLicense sits in finally, so the push is undone even when getConnection or getTable
        // throws.
        ConnectionManager.pushResLicense(true);
        try {
            Table table = ConnectionManager.getConnection(dbLink).getTable(table_name);
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(table.getFieldCount());
            for (int i = 0; i < table.getFieldCount(); i++) {
                Column c = table.getField(i);
                Map<String, Object> item = new HashMap<String, Object>();
                item.put("name", c.getRealName());
                item.put("type", c.getDataType().toString());
                // is_primary_key is written only for key columns and is absent otherwise, never
                // false.
                if (c.isPrimaryKey()) {
                    item.put("is_primary_key", true);
                }
                list.add(item);
            }
            return list;
        } finally {
            ConnectionManager.popResLicense();
        }
    }

    static Object getProperties(Object input) {
        DynamicObject obj = getDynamicObject(input);
        return getProperties(obj, true);
    }

    private static DynamicObject getDynamicObject(Object input) {
        // The id is taken from the operation input by DoOperation.getId and converted with D.l
        // before the MetaDataSchema lookup.
        long id = D.l(DoOperation.getId(input));
        DynamicObject obj = MetaDataSchema.get(id);
        return obj;
    }

    /**
     * With all true every entry is listed. With all false only id/fid/number/fnumber/name/fname or
     * primary key entries are kept. For example, a referenced schema with id, number, name and
     * address yields just id, number and name.
     */
    private static Object getProperties(DynamicObject obj, boolean all) {
        DynamicObjectCollection entries = obj.getDynamicObjectCollection("prop_entryentity");
        List<Object> list = new ArrayList<Object>(entries.size());
        for (DynamicObject entry : entries) {
            String name = (String) entry.get("prop_name");
            if (!all && !isImportant(name) && !D.x(entry.get("is_primary_key"))) {
                continue;
            }
            Map<String, Object> field = new LinkedHashMap<String, Object>();
            field.put("name", name);
            String type = (String) entry.get("data_type");
            field.put("type", type);
            field.put("title", entry.get("prop_label"));
            // Type names are compared case-insensitively; data_schema holds the number of another
            // schema in the same group, and a null value leaves the field unexpanded.
            if ("enum".equalsIgnoreCase(type)) {
                String model = D.s(entry.get("data_schema"));
                if (model != null) {
                    setEnumValues(field, model, obj.get("group_id"));
                }
            } else if ("ref".equalsIgnoreCase(type)) {
                String model = D.s(entry.get("data_schema"));
                if (model != null) {
                    setRefProperties(field, model, obj.get("group_id"));
                }
            } else if ("entries".equalsIgnoreCase(type)) {
                String model = D.s(entry.get("data_schema"));
                if (model != null) {
                    setEntryProperties(field, model, obj.get("group_id"));
                }
            }
            list.add(field);
        }
        return list;
    }

    private static boolean isImportant(String name) {
        return "id".equalsIgnoreCase(name) || "fid".equalsIgnoreCase(name) || "number".equalsIgnoreCase(name) || "fnumber".equalsIgnoreCase(name) || "name".equalsIgnoreCase(name) || "fname".equalsIgnoreCase(name);
    }

    /**
     * The field is retyped as an array of objects only when the child schema is found; otherwise
     * it keeps its original type. The recursion passes all=true, so nested entries are expanded in
     * full.
     */
    private static void setEntryProperties(Map<String, Object> field, String model, Object group_id) {
        QFilter filter = new QFilter("group_id", "=", group_id).and(new QFilter("number", "=", model));
        DynamicObject obj = MetaDataSchema.getOneByFilter(filter);
        if (obj == null) {
            return;
        }
        field.put("type", "array");
        field.put("item_type", "object");
        field.put("object_properties", getProperties(obj, true));
    }

    private static void setRefProperties(Map<String, Object> field, String model, Object group_id) {
        QFilter filter = new QFilter("group_id", "=", group_id).and(new QFilter("number", "=", model));
        DynamicObject meta = MetaDataSchema.getOneByFilter(filter);
        if (meta == null) {
            return;
        }
        // ref_meta_id is the same kind of id that get_properties takes as input, while
        // ref_properties holds only the short list.
        field.put("ref_meta_id", meta.get("id"));
        field.put("ref_properties", getProperties(meta, false));
    }

    private static void setEnumValues(Map<String, Object> field, String model, Object group_id) {
        QFilter filter = new QFilter("group_id", "=", group_id).and(new QFilter("number", "=", model));
        DynamicObject meta = MetaDataSchema.getOneByFilter(filter);
        if (meta == null) {
            return;
        }
        // Maps const_value to const_label; if two constants share a value, the later label wins.
        Map<String, String> values = new HashMap<String, String>();
        for (DynamicObject i : meta.getDynamicObjectCollection("consts_entryentity")) {
            values.put(i.getString("const_value"), i.getString("const_label"));
        }
        field.put("enum_values", values);
    }

}
