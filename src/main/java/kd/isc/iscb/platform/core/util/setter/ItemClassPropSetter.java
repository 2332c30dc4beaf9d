/*
 * Resolves the class type of a multi-class basedata property and hands value assignment to a
 * BasedataPropSetter built for that type. When writing, the type is read from the current data row
 * under the property's type field name, and in the DataChain overload also from the parent chain.
 * A missing type together with a non-null value raises IscBizException. When reading into a map,
 * the type field is searched on the entity and then on its DynamicObject parents. A raw id is
 * expanded into a field map by loading the referenced record from cache, but only when requires
 * asks for a nested map.
 */
package kd.isc.iscb.platform.core.util.setter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.orm.util.Assert;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.dc.e.SQLUtil;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.platform.core.util.DataChain;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 多类别基础资料属性赋值处理器。简而言之，它是一个代理。
 */
public class ItemClassPropSetter implements Setter {

    /**
     * 多类别基础资料属性定义实例
     */
    private ItemClassProp baseData;

    /**
     * 类型字段名
     */
    private String typePropName;

    /**
     * The type field name is captured once here, and Assert.notNull rejects a property without
     * one, so every other method can use typePropName without a null check.
     */
    public ItemClassPropSetter(ItemClassProp baseData) {
        this.baseData = baseData;
        this.typePropName = baseData.getTypePropName();
        Assert.notNull(typePropName, String.format(ResManager.loadKDString("多类别基础资料%s关联属性不能为空",
                "ItemClassPropSetter_7", "isc-iscb-platform-core"), baseData.getName()));
    }

    @Override
    public void setObjValue(DynamicObject object, String property, Object value, Map<String, Object> data, DataChain parentChain) {
        // 取类型值
        String classType = D.s(data.get(typePropName));
        // 如果当前数据链没有找到，再去父数据链找一遍
        if (classType == null && parentChain != null) {
            // The parent chain is consulted only when the row itself lacks the type, for example
            // an entry row whose type field is held by its header.
            classType = D.s(parentChain.lookup(typePropName));
        }
        // 如果未能找到值，且准备赋的值不是空值，则抛出异常
        if (classType == null && value != null) {
            // A null value with no type is let through, so clearing a field still works; the
            // delegate then receives a null classType.
            throw new IscBizException(String.format(ResManager.loadKDString("多类别基础资料%s类型字段未赋值，请检查.",
                    "ItemClassPropSetter_8", "isc-iscb-platform-core"),
                    typePropName));
        }

        // 代理给基础资料处理器
        BasedataPropSetter setter = new BasedataPropSetter(baseData, classType);
        // A new delegate is built per call because classType can differ from row to row.
        setter.setObjValue(object, property, value);
    }

    /**
     * Same flow as the chain-aware overload, except that the type can only come from the current
     * row.
     */
    @Override
    public void setObjValue(DynamicObject object, String property, Object value, Map<String, Object> data) {
        // 取类型值
        String classType = D.s(data.get(typePropName));
        // 如果未能找到值，且准备赋的值不是空值，则抛出异常
        if (classType == null && value != null) {
            throw new IscBizException(String.format(ResManager.loadKDString("多类别基础资料%s类型字段未赋值，请检查.",
                    "ItemClassPropSetter_8", "isc-iscb-platform-core"),
                    typePropName));
        }

        // 代理给基础资料处理器
        BasedataPropSetter setter = new BasedataPropSetter(baseData, classType);
        setter.setObjValue(object, property, value);
    }

    @Override
    public void setObjValue(DynamicObject object, String property, Object value) {
        // Without a data row there is nowhere to read the class type from, so this overload cannot
        // work and refuses.
        throw new UnsupportedOperationException(ResManager.loadKDString("请调用setObjValue(DynamicObject object, String property, Object value, Map<String, Object> data)方法.",
                "ItemClassPropSetter_3", "isc-iscb-platform-core"));
    }

    @Override
    public void setMapValue(Map<String, Object> map, Map<String, Object> requires, String property, DynamicObject obj) {
        Object value = obj.get(property);
        String classType = null;
        // 找类型字段（默认认为和当前基础资料字段在同一层级）
        boolean found = false;
        DynamicObject object = obj;
        // containsProperty is checked before the value is read, so a type field that exists but
        // holds null still counts as found and leaves classType null.
        while (object != null) {
            if (object.containsProperty(typePropName)) {
                classType = D.s(object.get(typePropName));
                found = true;
                break;
            }
            // 未找到继续找其父级
            Object parent = object.getParent();
            object = (parent instanceof DynamicObject) ? ((DynamicObject) parent) : null;
        }
        // 从当前实体到根实体都没找到类型字段，抛异常
        if (!found) {
            // found stays false only when neither the entity nor any DynamicObject ancestor
            // declares the type field.
            throw new IscBizException(String.format(ResManager.loadKDString("多类别基础资料%s类型字段在当前实体及父级实体中均不存在，请检查。",
                    "ItemClassPropSetter_10", "isc-iscb-platform-core"),
                    typePropName));
        }
        if (value == null) {
            map.put(property, null);
        } else if (value instanceof DynamicObject) {
            // An already loaded reference needs no query: it yields its primary key unless
            // requires maps this property to a nested field selector.
            if (CollectionUtils.isEmpty(requires) || !(requires.get(property) instanceof Map)) {
                map.put(property, ((DynamicObject) value).getPkValue());
            } else {
                map.put(property, DynamicObjectUtil.object2Map((DynamicObject) value, (Map) requires.get(property)));
            }
        } else {
            // Anything else is treated as a raw id and resolved through loadRefValue.
            map.put(property, loadRefValue(classType, value, requires == null ? null : requires.get(property)));
        }
    }

    /**
     * Returns the id unchanged unless requireFields is a Map. With a Map and a null classType,
     * there is no entity to query, so the result is a map holding only "id".
     */
    private Object loadRefValue(String classType, Object id, Object requireFields) {
        if (CommonUtil.isEmpty(id)) {
            return null;
        }
        if (requireFields instanceof Map) {
            if (classType == null) {
                Map<String, Object> data = new HashMap<>(8);
                data.put("id", id);
                return data;
            }
            // The nested selector is flattened into the field list passed to the cached
            // single-record load; a missing record is an error rather than a null result.
            String fields = SQLUtil.toPlainRequires(classType, null, (Map) requireFields);
            DynamicObject ref = BusinessDataServiceHelper.loadSingleFromCache(id, classType, fields);
            if (ref == null) {
                throw new IscBizException(String.format(ResManager.loadKDString("根据id（%1$s）未能查询到实体对象（%2$s）的数据。",
                        "ItemClassPropSetter_9", "isc-iscb-platform-core"),
                        id,
                        classType));
            }
            return DynamicObjectUtil.object2Map(ref, (Map) requireFields);
        }
        return id;
    }

    @Override
    public void setSchema(Map<String, Object> map, String parentEntityName, String property) {
        String typeProp = baseData.getTypePropName();
        // For a type field named "ftype", the data type becomes "REF?(ftype)".
        map.put(SchemaConstant.DATA_TYPE, "REF?(" + typeProp + ")");
        map.put(SchemaConstant.IS_NULLABLE, !baseData.isMustInput());
        map.put(SchemaConstant.LABEL, baseData.getDisplayName().toString());
    }

    @Override
    public void setRequiresMap(String property, Map<String, Object> dbRequires, Map<String, Object> requires) {
        Object value = requires.get(property);
        if (value != null) {
            // Only a marker 1 is recorded, whatever the nested selector holds; nested fields are
            // fetched later by loadRefValue from the referenced entity.
            dbRequires.put(property, 1);
        }
    }
}
