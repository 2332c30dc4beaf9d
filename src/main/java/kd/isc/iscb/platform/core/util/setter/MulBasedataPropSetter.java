/*
 * Converts between multi-select basedata values and the entry rows of a DynamicObjectCollection.
 * Writing accepts null, an existing collection, a List, an array, a JSON-array string or a single
 * scalar. Each is normalised to an array, the target collection is cleared, and one row is added
 * per loaded basedata object under "fbasedataid". Array elements are either ids, batch-loaded from
 * cache and checked for existence, or condition maps resolved one at a time by id, field filters
 * or a "$default" id. Reading yields a list of primary keys, or of field maps when requires gives
 * a nested selector.
 */
package kd.isc.iscb.platform.core.util.setter;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class MulBasedataPropSetter implements Setter {

    private MulBasedataProp mulBasedataProp;

    public MulBasedataPropSetter(MulBasedataProp mulBasedataProp) {
        this.mulBasedataProp = mulBasedataProp;
    }

    @Override
    public void setObjValue(DynamicObject object, String property, Object value) {
        // null replaces the whole property value instead of clearing the existing rows.
        if (value == null) {
            object.set(property, null);
        } else if (value instanceof DynamicObjectCollection) {
            // A ready collection is assigned as-is, with no loading or existence check.
            object.set(property, value);
        } else if (value instanceof List) {
            setRefs(object, property, ((List<?>) value).toArray());
        } else if (value instanceof Object[]) {
            setRefs(object, property, (Object[]) value);
        } else if (value instanceof String) {
            String json = D.s(value);
            // A bracketed string is parsed as a JSON array, so "[1001,1002]" gives two ids, while
            // "1001" becomes a single-element array; the brackets are tested without trimming.
            if (json.startsWith("[") && json.endsWith("]")) {
                setRefs(object, property, JSON.parseArray(json).toArray());
            } else {
                setRefs(object, property, new Object[]{json});
            }
        } else {
            setRefs(object, property, new Object[]{value});
        }
    }

    private void setRefs(DynamicObject object, String property, Object[] values) {
        DynamicObjectCollection rows = object.getDynamicObjectCollection(property);
        // Rows are cleared first, so each call replaces rather than merges, and empty input leaves
        // an empty collection.
        rows.clear();
        if (CollectionUtils.isEmpty(values)) {
            return;
        }

        // The row type must carry a BasedataProp named "fbasedataid"; its complex type supplies
        // the referenced entity used for loading.
        BasedataProp bdProp = (BasedataProp) rows.getDynamicObjectType().getProperties().get("fbasedataid");
        BasedataEntityType refType = (BasedataEntityType) bdProp.getComplexType();
        Map<Object, DynamicObject> map;
        // The first element decides the mode for the whole array. loadFromMap rejects any later
        // non-Map element, while id mode formats every element as an id.
        if (values[0] instanceof Map) {
            map = loadFromMap(values, bdProp);
        } else {
            Object[] ids = formatIdArray(values, bdProp);
            map = BusinessDataServiceHelper.loadFromCache(ids, refType);
            checkExistedId(ids, refType, map);
        }

        // Rows follow the iteration order of the returned map, not the input order. In map mode,
        // duplicate ids collapse into one row because the HashMap is keyed by id.
        for (DynamicObject bdObj : map.values()) {
            DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
            bdProp.setValue(row, bdObj);
            rows.add(row);
        }
    }

    /**
     * Each condition map is resolved in priority order: existing "id", then the remaining fields
     * as equality filters that must match exactly one record, then an existing "$default" id,
     * otherwise an error. For example, {"number":"A01","$default":1001} filters on number = A01
     * and falls back to loading 1001 when nothing matches.
     */
    private Map<Object, DynamicObject> loadFromMap(Object[] params, BasedataProp bdProp) {
        Map<Object, DynamicObject> map = new HashMap<>(params.length);
        for (Object filter : params) {
            if (!(filter instanceof Map)) {
                throw new IllegalArgumentException(String.format(ResManager.loadKDString("当前多选基础资料赋值'%s'不是Map格式，与第一个不一致，请修改。",
                        "MulBasedataPropSetter_10", "isc-iscb-platform-core"), filter));
            }
            // 没有筛选条件，不会查询数据
            if (isEmptyMap((Map<String, Object>) filter)) {
                // A map whose values are all null or "" contributes no row and raises no error.
                continue;
            }
            // Working on a copy keeps the removal of "id" and "$default" from changing the
            // caller's map.
            Map<String, Object> temp = new HashMap<>((Map<String, Object>) filter);
            String entity = bdProp.getBaseEntityId();
            Object id = formatId(bdProp, temp.remove("id"));
            Object defaultValue = formatId(bdProp, temp.remove("$default"));
            // Every key left after removing "id" and "$default" becomes one equality condition.
            QFilter[] filters = prepareFilters(temp);
            if (id != null && QueryServiceHelper.exists(entity, id)) {
                DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache(id, entity);
                map.put(id, object);
            } else if (!temp.isEmpty() && QueryServiceHelper.exists(entity, filters)) {
                // 全属性查询
                Map<Object, DynamicObject> objects = BusinessDataServiceHelper.loadFromCache(entity, filters);
                int count = objects.size();
                // Zero matches cannot reach this branch because exists was checked first, so this
                // rejects ambiguous conditions such as two records sharing a non-unique field
                // value.
                if (count != 1) {
                    throw new IscBizException(String.format(ResManager.loadKDString("根据条件%1$s在实体%2$s中查到%3$s条记录。",
                        "MulBasedataPropSetter_11", "isc-iscb-platform-core"), temp, entity, count));
                }
                map.putAll(objects);
            } else if (defaultValue != null && QueryServiceHelper.exists(entity, defaultValue)) {
                DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache(defaultValue, entity);
                map.put(defaultValue, object);
            } else {
                throw new IscBizException(String.format(ResManager.loadKDString("根据条件%1$s在实体%2$s中查询不到记录。",
                    "MulBasedataPropSetter_12", "isc-iscb-platform-core"), temp, entity));
            }
        }
        return map;
    }

    /**
     * Returns true when every value is null or "", and also for a map with no entries.
     */
    private boolean isEmptyMap(Map<String, Object> valueMap) {
        boolean isEmpty = true;
        for (Object value : valueMap.values()) {
            if (value == null || "".equals(value)) {
                continue;
            } else {
                isEmpty = false;
                break;
            }
        }
        return isEmpty;
    }

    private Object[] formatIdArray(Object[] values, BasedataProp bdProp) {
        // Ids become longs when the reference id property is a LongProp and strings otherwise, so
        // "1001" and 1001 load the same record.
        boolean isLong = (bdProp.getRefIdProp() instanceof LongProp);
        Object[] ids = new Object[values.length];
        for (int i = 0; i < values.length; i++) {
            ids[i] = isLong ? D.l(values[i]) : D.s(values[i]);
        }
        return ids;
    }

    /**
     * Applies the same long-or-string rule as formatIdArray to a single id taken from a condition
     * map.
     */
    private Object formatId(BasedataProp bdProp, Object id) {
        if (id != null && bdProp.getRefIdProp() instanceof LongProp) {
            return D.l(id);
        } else {
            return D.s(id);
        }
    }

    private QFilter[] prepareFilters(Map<String, Object> map) {
        QFilter[] filters = new QFilter[map.size()];
        int i = 0;
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String key = D.s(entry.getKey());
            filters[i++] = new QFilter(key, "=", entry.getValue());
        }
        return filters;
    }

    /**
     * An empty load result reports all requested ids at once. Otherwise each id is converted to
     * long when the primary key is BIGINT or INTEGER, to match the map keys, and the first id not
     * found is reported.
     */
    private void checkExistedId(Object[] values, BasedataEntityType refType, Map<Object, DynamicObject> map) {
        if (map.isEmpty()) {
            throw new IscBizException(String.format(ResManager.loadKDString("实体%1$s中不存在id=%2$s的记录。",
                    "MulBasedataPropSetter_13", "isc-iscb-platform-core"), refType.getName(), Arrays.toString(values)));
        }
        Set<Object> keys = map.keySet();
        int dbType = refType.getPrimaryKey().getDbType();
        for (Object id : values) {
            Object realId = id;
            if (dbType == java.sql.Types.BIGINT || dbType == java.sql.Types.INTEGER) {
                realId = D.l(id);
            }
            if (!keys.contains(realId)) {
                throw new IscBizException(String.format(ResManager.loadKDString("实体%1$s中不存在id=%2$s的记录。",
                        "MulBasedataPropSetter_13", "isc-iscb-platform-core"), refType.getName(), id));
            }
        }
    }

    @Override
    public void setMapValue(Map<String, Object> map, Map<String, Object> requires, String property, DynamicObject obj) {
        // The value is read by the property's own name, and the id-list branch also stores under
        // that name, while the field-map branch stores under the property argument.
        String name = mulBasedataProp.getName();
        Object val = obj.get(name);
        // Any value that is not a collection leaves the map untouched.
        if (val instanceof DynamicObjectCollection) {
            DynamicObjectCollection collection = (DynamicObjectCollection) val;
            if (requires != null) {
                Object childSelectors = requires.get(property);
                if (childSelectors instanceof Map) {
                    setMultiRefProps(map, property, collection, (Map) childSelectors);
                } else {
                    setMultiRefIds(map, name, collection);
                }
            } else {
                setMultiRefIds(map, name, collection);
            }
        }
    }

    private void setMultiRefProps(Map<String, Object> map, String property, DynamicObjectCollection collection, Map<String, Object> childSelectors) {
        List<Map<String, Object>> objects = new ArrayList<>();
        for (DynamicObject object : collection) {
            // Each entry row's "fbasedataid" object is converted to a map using the same selectors
            // for every row.
            DynamicObject baseObj = (DynamicObject) object.get("fbasedataid");
            objects.add(DynamicObjectUtil.object2Map(baseObj, childSelectors));
        }
        map.put(property, objects);
    }

    private void setMultiRefIds(Map<String, Object> map, String name, DynamicObjectCollection collection) {
        // 未指定子属性筛选器时，直接返回数据的id列表
        List<Object> refs = new ArrayList<>(collection.size());
        for (DynamicObject row : collection) {
            Object value = row.get("fbasedataid");
            // A row may hold a loaded DynamicObject or a bare id; both end up as a plain id in the
            // list.
            if (value instanceof DynamicObject) {
                refs.add(((DynamicObject) value).getPkValue());
            } else {
                refs.add(value);
            }
        }
        map.put(name, refs);
    }

    @Override
    public void setSchema(Map<String, Object> map, String parentEntityName, String property) {
        // DATA_SCHEMA carries the referenced basedata entity id, and the label falls back to ""
        // when there is no display name.
        map.put(SchemaConstant.DATA_TYPE, CommonUtil.formatDataType(mulBasedataProp.getPropertyType().getSimpleName()));
        map.put(SchemaConstant.DATA_SCHEMA, mulBasedataProp.getBaseEntityId());
        map.put(SchemaConstant.IS_NULLABLE, !mulBasedataProp.isMustInput());
        map.put(SchemaConstant.LABEL, mulBasedataProp.getDisplayName() != null ? mulBasedataProp.getDisplayName().toString() : "");
    }

    @Override
    public void setRequiresMap(String property, Map<String, Object> dbRequires, Map<String, Object> requires) {
        Object value = requires.get(property);
        // The row entity type is looked up before the null check, so metadata is resolved even
        // when requires has no entry for this property.
        IDataEntityType type = EntityMetadataCache.getDataEntityType(this.mulBasedataProp.getComplexType().getName());
        if (value != null) {
            // A nested selector is expanded against the row type by
            // BasedataPropSetter.recursiveSetValue; any other non-null selector is copied
            // unchanged.
            if (value instanceof Map) {
                BasedataPropSetter.recursiveSetValue(property, dbRequires, type, (Map<String, Object>) value);
            } else {
                dbRequires.put(property, value);
            }
        }
    }
}
