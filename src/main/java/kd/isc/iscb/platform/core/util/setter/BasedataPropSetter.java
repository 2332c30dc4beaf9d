/*
 * Writes base-data reference fields on a DynamicObject from loosely typed input and describes them
 * as REF schema entries. setObjValue dispatches on the value type. Maps go to the parent class's
 * setMapRefs, collections and comma-separated strings become lists of loaded objects, and single
 * strings or numbers load one referenced object. Each load goes through loadSingle, which resolves
 * the type with getDynamicObjectType for the parent's entity and then calls
 * BusinessDataServiceHelperProxy. The static recursiveSetValue builds nested requires maps and is
 * shared with entry setters.
 */
package kd.isc.iscb.platform.core.util.setter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.session.SystemPropertyUtils;
import kd.isc.iscb.platform.core.dc.e.SQLUtil;
import kd.isc.iscb.platform.core.proxy.BusinessDataServiceHelperProxy;
import kd.isc.iscb.util.dt.D;

public class BasedataPropSetter extends AbstractComplexPropSetter {
    
    private BasedataProp baseData;
    
    /**
     * Targets the property's base entity id.
     */
    public BasedataPropSetter(BasedataProp baseData) {
        super(baseData.getBaseEntityId());
        this.baseData = baseData;
    }
    
    /**
     * Lets the caller name the target entity instead of the property's base entity id.
     */
    public BasedataPropSetter(BasedataProp baseData,String entity) {
    	super(entity);
        this.baseData = baseData;
    }

    @Override
    public void setObjValue(DynamicObject object, String property, Object value) {
        if (value == null) {
            object.set(property, null);
            return;
        }
        if (value instanceof Map<?, ?>) {
            @SuppressWarnings("unchecked")
            Map<String, Object> keys = (Map<String, Object>) value;
            setMapRefs(object, property, keys);
        } else if (value instanceof Collection<?>) {
            setMultiRefs(object, property, (Collection<?>) value);
        } else if (value instanceof String) {
            setStringRef(object, property, (String) value);
        } else if (value instanceof Number) {
        	// Numbers are passed through D.l before being used as a single id.
        	setSingleRef(object, property, D.l(value));
        } else {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("基础资料属性%1$s赋值类型不合法，实际类型：%2$s", "BasedataPropSetter_9", "isc-iscb-platform-core", new Object[0]), property, value.getClass().getSimpleName()));
        }
    }

    private void setSingleRef(DynamicObject object, String property, Object id) {
        if (D.s(id) == null) {
            // 空字符串等对象置空
            object.set(property, null);
        } else if (id instanceof Number && Long.valueOf(0L).equals(id)) {
        	 object.set(property, null);
        } else {
            DynamicObject obj = loadSingle(id,entity);
            object.set(property, obj);
        }
    }

    private void setStringRef(DynamicObject object, String property, String id) {
        // A comma after the first character switches to the multi-reference path, so "1,2" loads
        // two objects while ",2" (comma at index 0) is passed on as one id.
        if (id.indexOf(',') > 0) {
            setMultiRefs(object, property,entity, id);
        } else {
            setSingleRef(object, property, id);
        }
    }

    /**
     * Elements for which D.s returns null are skipped. The field is replaced by a new list, so an
     * empty collection sets an empty list, not null.
     */
    private void setMultiRefs(DynamicObject object, String property, Collection<?> value) {
        List<Object> refs = new ArrayList<Object>();
        for (Object id : value) {
            if (D.s(id) != null) {
                DynamicObject obj = loadSingle(id,entity);
                refs.add(obj);
            }
        }
        object.set(property, refs);
    }
    
    /**
     * The entity parameter shadows the field; its only caller passes the field itself.
     */
    private void setMultiRefs(DynamicObject object, String property,String entity, String ids) {
        List<Object> refs = new ArrayList<Object>();
        for (String id :ids.split(",")) {
            if (D.s(id) != null) {
                DynamicObject obj = loadSingle(id,entity);
                refs.add(obj);
            }
        }
        object.set(property, refs);
    }
    
    /**
     * Each id is loaded on its own, so n ids cause n separate loads.
     */
    private DynamicObject loadSingle(Object id,String entity) {
        DynamicObjectType type = getDynamicObjectType(entity);
        return BusinessDataServiceHelperProxy.loadSingle(id, type);
    }
    
    
    @Override
    protected DynamicObjectType getDynamicObjectType(String entity) {
        // When the tenant setting "isc.basedata.queryall" is "true", property-specific typing is
        // bypassed and the full metadata of entity is used.
        String queryAll = SystemPropertyUtils.getProptyByTenant("isc.basedata.queryall", RequestContext.get().getTenantId());
        if ("true".equals(queryAll)) {
            return EntityMetadataCache.getDataEntityType(entity);
        }
        // For item-class properties, the sibling type property maps entity names to types. A
        // missing mapping, or a type property of another kind, falls back to full metadata.
        if (baseData instanceof ItemClassProp) {
            String typePropName = ((ItemClassProp) baseData).getTypePropName();
            IDataEntityProperty prop = baseData.getParent().getProperties().get(typePropName);
            if (prop instanceof ItemClassTypeProp) {
                DynamicObjectType type = ((ItemClassTypeProp) prop).getItemTypes().get(entity);
                if (null == type) {
                    return EntityMetadataCache.getDataEntityType(entity);
                }
                return type;
            }
            return EntityMetadataCache.getDataEntityType(entity);
        }
        // Otherwise the property's own complex type decides which fields are loaded.
        return baseData.getDynamicComplexPropertyType();
    }

    @Override
    public void setSchema(Map<String, Object> map, String parentEntityName, String property) {
        // Described as a reference to the base entity, nullable unless must-input.
        map.put("data_type", "REF");
        map.put("data_schema", baseData.getBaseEntityId());
        map.put("is_nullable", !baseData.isMustInput());
        map.put("label", D.s(baseData.getDisplayName()));
    }

    // Entry 通用方法, ref(id ...)->complex
    public static void recursiveSetValue(String property, Map<String, Object> dbRequires, IDataEntityType type, Map value) {
        Map<String, Object> subRequires = null;
        // An existing sub-map under property is reused, so repeated calls add to the same
        // selection; otherwise a new map is registered first. The cast assumes any existing entry
        // is a Map, which SQLUtil.filterRequires then fills from value against type.
        if (!dbRequires.containsKey(property)) {
            subRequires = new HashMap<String, Object>();
            dbRequires.put(property, subRequires);
        } else {
            subRequires = (Map<String, Object>) dbRequires.get(property);
        }
        SQLUtil.filterRequires(type, subRequires, value);
    }

}
