/*
 * Describes the shape of an API parameter as an ordered list of typed fields and converts incoming
 * map values to match it. Fields arrive as a flat list in which dotted names such as order.id
 * place a field inside the STRUCT field order, and add routes each one into the nested IscApiParam
 * that a STRUCT field owns. narrow then walks a map, looks up each key through the name-to-index
 * mapping and lets the matching Field convert its value. A STRUCT field delegates back to its
 * nested schema's narrow.
 */
package kd.isc.iscb.platform.core.apic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.dt.DataTypes;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.Script;

public class IscApiParam implements DataType {
	
    /**
	 * 本类型等同于，API接口中的"分录类型"

     */

    public static class Field implements Comparable<Field> {
        private String name;
        private String dataType;
        private String title;
        private boolean is_array;
        private boolean required;
        private Object defaultValue;
        private IscApiParam schema;
        private volatile DataType dt;

        public Field(String name, String dataType, String title, boolean is_array, boolean required, Object defaultValue) {
            this.name = name;
            this.dataType = dataType;
            this.title = title;
            this.is_array = is_array;
            this.required = required;
            // A STRUCT field starts with an empty schema that later dotted names fill in. A String
            // default for an array or struct field is parsed as JSON, so "[1,2]" for an array
            // field is stored as the parsed list.
            if ("STRUCT".equals(dataType)) {
                schema = new IscApiParam();
            }
            if (defaultValue instanceof String && (is_array || schema != null)) {
                defaultValue = Script.parseJson((String) defaultValue);
            }
            this.defaultValue = defaultValue;
        }

        /**
         * The DataType is built on the first call and cached in dt, so later calls reuse it.
         */
        public Object narrow(Object value) {
            DataType dt = this.dt;
            if (dt == null) {
                dt = createDataType();
            }
            return dt.narrow(value);
        }

        private DataType createDataType() {
            DataType dt;
            String s = dataType;
            if ("STRUCT".equals(s)) {
                dt = schema;
            } else {
                dt = DataTypes.get(s);
            }
            // The array flag wraps the element type, so a STRUCT array narrows to a list of maps,
            // each checked against the schema.
            if (is_array) {
                dt = DataTypes.listType(dt);
            }
            return this.dt = dt;
        }

        public String getTitle() {
            return title;
        }

        public boolean isArray() {
            return is_array;
        }

        public boolean isRequired() {
            return required;
        }

        public Object getDefaultValue() {
            return defaultValue;
        }

        public String getName() {
            return name;
        }

        public IscApiParam getSchema() {
            return schema;
        }

        public String getDataType() {
            return dataType;
        }

        @Override
        public String toString() {
            return name;
        }

        @Override
        public int compareTo(Field o) {
            return this.name.compareTo(o.name);
        }
    }

    private List<Field> fields = new ArrayList<>();
    private Map<String, Integer> mapping = new HashMap<>();

    /**
     * Each field is re-added rather than stored, so duplicates and dotted names are resolved here.
     * A STRUCT field gets a fresh empty schema, so its children must appear as dotted entries
     * later in the same list, after their parent.
     */
    public IscApiParam(List<Field> fields) {
        for (Field f : fields) {
            add(f.name, f.dataType, f.title, f.is_array, f.required, f.defaultValue);
        }
    }

    public int fieldCount() {
        return fields.size();
    }

    public List<Field> getFields() {
        return Collections.unmodifiableList(fields);
    }

    public Field getField(int index) {
        return fields.get(index);
    }

    /**
     * 查找指定字段的序号
     *
     * @param name 字段名称
     * @return 字段序号，不存在时返回-1
     */
    public int findField(String name) {
        Integer index = mapping.get(name);
        return index == null ? -1 : index.intValue();
    }

    private void add(String name, String dataType, String title, boolean is_array, boolean required, Object defaultValue) {
        int dotIndex = name.indexOf('.');
        if (dotIndex < 0) {
            // putIfAbsent keeps the first field of a given name, and a later duplicate is skipped
            // without error.
            if (mapping.putIfAbsent(name, fields.size()) == null) {
                Field field = new Field(name, dataType, title, is_array, required, defaultValue);
                fields.add(field);
            }
        } else {
            // For a.b.c the key a must already be a STRUCT field, and the rest, b.c, is added to
            // its schema, which recurses one level per dot.
            String key = name.substring(0, dotIndex);
            Integer index = mapping.get(key);
            if (index == null) {
                throw new IllegalArgumentException(
                        String.format(ResManager.loadKDString("未声明字段（%s）的类型，从上下文推断该字段应该结构或分录类型。", "IscApiParam_6", "isc-iscb-platform-core", new Object[0]), key));
            }
            Field s = fields.get(index.intValue());
            if (s.schema == null) {
                throw new IllegalArgumentException(
                        String.format(ResManager.loadKDString("字段（%1$s）是（%2$s）数据类型，不能包含下级字段。", "IscApiParam_7", "isc-iscb-platform-core", new Object[0]), s.name, s.dataType));
            }
            s.schema.add(name.substring(dotIndex + 1), dataType, title, is_array, required, defaultValue);
        }
    }

    @Override
    public String toString() {
        return fields.toString();
    }

    private IscApiParam() {
    }

    @Override
    public Map<String, Object> narrow(Object outerValue) {
        if (outerValue == null) {
            return null;
        }
        Map<String, Object> map = (Map<String, Object>) outerValue;
        LinkedHashMap<String, Object> obj = new LinkedHashMap<>(map.size());
        for (Map.Entry<String, Object> e : map.entrySet()) {
            String name = e.getKey();
            Object value = e.getValue();
            int index = findField(name);
            if (index >= 0) {
                try {
                    value = getField(index).narrow(value);
                } catch (Exception ex) {
                    throw new IscBizException(
                            String.format(ResManager.loadKDString("字段（%1$s）参数类型错误：%2$s。", "IscApiParam_8", "isc-iscb-platform-core", new Object[0]), name,
                                    ex.getMessage() == null ? ex.toString() : ex.getMessage()),
						ex);
                }
            }
            obj.put(name, value);
        }
        return obj;
    }

    public Object forJson(Object object) {
        return object;
    }

    @Override
    public Object forSave(Object innerValue) {
        throw new UnsupportedOperationException();
    }
}
