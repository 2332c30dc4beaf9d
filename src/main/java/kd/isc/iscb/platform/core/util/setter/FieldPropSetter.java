/*
 * Handles plain scalar fields and entry id fields. Values are copied unchanged between the
 * DynamicObject and the map, and setSchema describes the field's type, key flag, nullability and
 * label.
 */
package kd.isc.iscb.platform.core.util.setter;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.FieldProp;
import kd.isc.iscb.platform.core.util.CommonUtil;

/**
 * 普通简单字段或者分录id类的字段Setter
 *
 */
public class FieldPropSetter implements Setter {
    
    private FieldProp fieldProp;
    
    public FieldPropSetter(FieldProp fieldProp) {
        this.fieldProp = fieldProp;
    }

    @Override
    public void setObjValue(DynamicObject object, String property, Object value) {
        // No conversion is done; the value is set exactly as given.
        object.set(property, value);
    }

    @Override
	public void setMapValue(Map<String, Object> map, Map<String, Object> requires, String property, DynamicObject obj) {
		Object val = obj.get(property);
		map.put(property, val);
	}

    @Override
    public void setSchema(Map<String, Object> map, String parentEntityName, String property) {
        map.put("is_primary_key", fieldProp.isPrimaryKey());
        map.put("is_nullable", !fieldProp.isMustInput());
        // The data type is derived from the simple name of the property's Java type.
        map.put("data_type", CommonUtil.formatDataType(fieldProp.getPropertyType().getSimpleName()));
        // Any field named id, in any letter case, gets fixed labels and is forced non-nullable,
        // overriding must-input. Inside an entry type it is labeled as an entry id.
        if ("id".equalsIgnoreCase(fieldProp.getName())) {
            map.put("label", "ID");
            map.put("label_en_us", "ID");
            if (fieldProp.getParent() instanceof EntryType) {
                map.put("label", ResManager.loadKDString("分录id", "FieldPropSetter_0", "isc-iscb-platform-core", new Object[0]));
                map.put("label_en_us", "EntryID");
            }
            // id 字段不可为空
            map.put("is_nullable", Boolean.FALSE);
        } else {
            // Falls back to the property name when there is no display name.
            map.put("label", fieldProp.getDisplayName() == null ? fieldProp.getName() : fieldProp.getDisplayName().toString());
        }
    }

}
