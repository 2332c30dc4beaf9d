/*
 * Converts between platform DynamicObject entities and plain maps. map2Object reuses the stored
 * row when the map's id exists, or creates a new entity. setDynamicObjectValues then copies each
 * property the map holds through a per-property Setter from PropSetterFactory. object2Map goes the
 * other way: it writes the primary key under "$id", the literal "id" under "$pk", and each
 * property through its Setter, optionally limited to the keys of a requires map. Setter failures
 * are rethrown as IscBizException naming the field.
 */
package kd.isc.iscb.platform.core.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.connector.self.RetrieveData;
import kd.isc.iscb.platform.core.util.setter.Setter;
import kd.isc.iscb.util.except.IscBizException;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public final class DynamicObjectUtil {

    /**
     * The entity type's property list, not the map's keys, drives which fields are copied.
     */
    public static DynamicObject map2Object(String entity, Map<String, Object> data) {
        MainEntityType parentEntityType = EntityMetadataCache.getDataEntityType(entity);

        DynamicObject obj = null;
        // An existing object is loaded only when the id is non-null and a row with it exists.
        // Otherwise a fresh object is built, so an unknown id never fails here.
        if (data.get("id") != null && inDb(data.get("id"), entity)) {
            obj = BusinessDataServiceHelper.loadSingle(data.get("id"), entity);
        }
        if (obj == null) {
            obj = BusinessDataServiceHelper.newDynamicObject(entity);
        }
        return setDynamicObjectValues(obj, parentEntityType.getProperties(), data);
    }


    /**
     * The id is first passed through RetrieveData.cast for the entity's "id" property before the
     * existence query filters on it.
     */
    public static boolean inDb(Object id, String entityName) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
        Object pkValue = RetrieveData.cast(entityType, "id", id);
        QFilter qFilter = new QFilter("id", "=", pkValue);
        return QueryServiceHelper.exists(entityName, new QFilter[] { qFilter });
    }


    public static DynamicObject setDynamicObjectValues(DynamicObject entity, DataEntityPropertyCollection propertyCollection,
                                                    Map<String, Object> fromMap) {

        return setDynamicObjectValues(entity, propertyCollection, fromMap, null);
    }

    /**
     * parentChain is handed to every setter unchanged. The three-argument overload passes null.
     */
    public static DynamicObject setDynamicObjectValues(DynamicObject entity, DataEntityPropertyCollection propertyCollection,
                                                    Map<String, Object> fromMap, DataChain parentChain) {
        for (IDataEntityProperty property : propertyCollection) {
            String propName = property.getName();
            // containsKey is used, so a key mapped to null is still written to the entity, while
            // an absent key leaves the field untouched.
            if (!fromMap.containsKey(propName)) {
                continue;
            }
            Object val = fromMap.get(propName);
            Setter setter = PropSetterFactory.createSetter(property);
            try {
                setter.setObjValue(entity, propName, val, fromMap, parentChain);
            } catch (Exception e) {
                // The message carries the field name, the offending value and the cause's message,
                // and the original exception stays attached as the cause.
                StringBuilder message = new StringBuilder();
                message.append(String.format(ResManager.loadKDString("给字段%1$s赋值%2$s出错，原因：%3$s", "DynamicObjectUtil_5", "isc-iscb-platform-core"),
                        propName, val, e.getMessage()));
                throw new IscBizException(message.toString(), e);
            }
        }
        return entity;
    }


    /**
     * A null or empty requires map falls back to the full conversion. Otherwise only properties
     * whose names are keys of requires are written, and requires is passed on to each setter.
     */
    public static Map<String, Object> object2Map(DynamicObject o, Map<String, Object> requires) {
        if (null == requires || requires.isEmpty()) {
            return object2Map(o);
        }
        Map<String, Object> obj2Map = new HashMap<>();
        // A null object yields an empty map, without "$id" or "$pk".
        if (o != null) {
            obj2Map.put("$id", o.getPkValue());
            obj2Map.put("$pk", "id");
            DataEntityPropertyCollection properties = o.getDataEntityType().getProperties();
            for (IDataEntityProperty property : properties) {
                String name = property.getName();
                // "multilanguagetext" is skipped even when requested.
                if (!requires.containsKey(name) || ("multilanguagetext").equals(name)) {
                    continue;
                }
                Setter setter = PropSetterFactory.createSetter(property);
                try {
                    setter.setMapValue(obj2Map, requires, name, o);
                } catch (Exception e) {
                    throw new IscBizException(String.format(ResManager.loadKDString("给map字段%s赋值出错。", "DynamicObjectUtil_7", "isc-iscb-platform-core"), name), e);
                }
            }
        }
        return obj2Map;
    }

    /**
     * Null or empty input returns Collections.emptyList(), which is immutable, so callers must not
     * add to the result.
     */
    public static List<Map<String, Object>> objectCollection2List(DynamicObjectCollection oc){
        if (oc==null || oc.isEmpty()){
            return Collections.emptyList();
        }
        List<Map<String, Object>> mappings = new ArrayList<>(oc.size());
        for(DynamicObject o : oc){
            mappings.add(DynamicObjectUtil.object2Map(o));
        }
        return mappings;
    }

    /**
     * Converts every property except "multilanguagetext". Each setter gets null in place of a
     * requires map.
     */
    public static Map<String, Object> object2Map(DynamicObject o) {
        Map<String, Object> obj2Map = new HashMap<>();
        if (o != null) {
            obj2Map.put("$id", o.getPkValue());
            obj2Map.put("$pk", "id");
            DataEntityPropertyCollection properties = o.getDataEntityType().getProperties();
            for (IDataEntityProperty property : properties) {
                String name = property.getName();
                if (("multilanguagetext").equals(name)) {
                    continue;
                }
                Setter setter = PropSetterFactory.createSetter(property);
                try {
                    setter.setMapValue(obj2Map, null, name, o);
                } catch (Exception e) {
                    throw new IscBizException(String.format(ResManager.loadKDString("给map字段%s赋值出错。", "DynamicObjectUtil_7", "isc-iscb-platform-core"), name), e);
                }
            }
        }
        return obj2Map;
    }

}
