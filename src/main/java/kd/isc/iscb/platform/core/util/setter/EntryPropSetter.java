/*
 * Maps entry rows between list-of-map payloads and a DynamicObject's DynamicObjectCollection. Both
 * setObjValue variants clear the collection on null and otherwise merge by id in setEntryValues.
 * Rows whose "id" matches an existing row are updated, other rows are appended, and existing rows
 * absent from the input are removed. The variant with data and a DataChain pushes the parent data
 * onto the chain for nested setters. setMapValue turns rows back into maps, setRequiresMap builds
 * nested requires via BasedataPropSetter.recursiveSetValue, and setSchema hashes the main entity
 * and entry name into the schema id.
 */
package kd.isc.iscb.platform.core.util.setter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.EntryProp;
import kd.isc.iscb.platform.core.util.DataChain;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;

/**
 * 分录字段Setter
 *
 */
public class EntryPropSetter implements Setter {

    private EntryProp entryProp;
    
    public EntryPropSetter(EntryProp entryProp) {
        this.entryProp = entryProp;
    }

    @Override
    public void setObjValue(DynamicObject object, String property, Object value, Map<String, Object> data,
            DataChain parentChain) {

        // The collection is looked up by the item type's name, not by the property argument.
        EntityType type = (EntityType) entryProp.getItemType();
        DynamicObjectCollection dCollection = object.getDynamicObjectCollection(type.getName());
        if (value == null) {
            dCollection.clear();
        } else if (value instanceof List<?>) {
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> list = (List<Map<String, Object>>) value;
            // A top-level entry starts a new chain from data; nested entries push data onto the
            // parent chain.
            DataChain childChain = parentChain == null ? DataChain.of(data) : parentChain.push(data);
            setEntryValues(object, property, list, type, dCollection, childChain);
        } else {
            // Non-list values are rejected with the property and value in the message.
            throw new IscBizException(String.format(ResManager.loadKDString("分录属性: %1$s 的值必须为集合。值: %2$s", "EntryPropSetter_7", "isc-iscb-platform-core", new Object[0]), property, value));
        }
    }

    @Override
    public void setObjValue(DynamicObject object, String property, Object value) {

        EntityType type = (EntityType) entryProp.getItemType();
        DynamicObjectCollection dCollection = object.getDynamicObjectCollection(type.getName());
        if (value == null) {
            dCollection.clear();
        } else if (value instanceof List<?>) {
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> list = (List<Map<String, Object>>) value;
            setEntryValues(object, property, list, type, dCollection);
        } else {
            throw new IscBizException(String.format(ResManager.loadKDString("分录属性: %1$s 的值必须为集合。值: %2$s", "EntryPropSetter_7", "isc-iscb-platform-core", new Object[0]), property, value));
        }
    }

    /**
     * 处理单据中分录字段的赋值处理
     * 
     * 处理逻辑：
     * 1、先将传递的分录值转换为DynamicObject
     * 2、查询目标中的分录数据id，与分录值转化的DynamicObject集合进行对比
     * 3、匹配成功的DynamicObject更新，未匹配的DynamicObject添加到DynamicObjectCollection
     * 4、对比后目标中存在但未匹配到值的DynamicObject对象进行删除
     * 
     * @param object        主对象
     * @param property      分录属性名
     * @param value         分录值
     * @param type          分录EntityType对象
     * @param dCollection   分录子实体集合
     */
    private void setEntryValues(DynamicObject object, String property, List<Map<String, Object>> value,
            EntityType type, DynamicObjectCollection dCollection) {
        // Existing rows are indexed by primary key string; whatever is left after matching is
        // deleted, so the input fully replaces the row set. For example, existing rows 1, 2, 3 and
        // input [{id:2}, {no id}] updates row 2, appends a new row and removes rows 1 and 3.
        Map<String, DynamicObject> mappings = new HashMap<String, DynamicObject>();
        for (DynamicObject o : dCollection) {
            mappings.put(o.getPkValue().toString(), o);
        }

        for (Map<String, Object> tempMap : value) {
            Object id = tempMap.get("id");
            if (id != null) {
                // Matching compares id strings, so a Long 5 and "5" find the same row.
                DynamicObject existObj = getExistDynamicObject(dCollection, id);
                if (existObj != null) {
                    mappings.remove(existObj.getPkValue().toString());
                    DynamicObjectUtil.setDynamicObjectValues(existObj, type.getProperties(), tempMap);
                } else {
                    // An unmatched id keeps its value on the new row instead of getting a
                    // generated one.
                    DynamicObject newObject = new DynamicObject(type);// 避免使用Attachment等自定义类型
                    newObject.set("id", id); // 避免设置中创建新对象
                    newObject = DynamicObjectUtil.setDynamicObjectValues(newObject, type.getProperties(), tempMap);
                    dCollection.add(newObject);
                }
            } else {
                DynamicObject newObject = new DynamicObject(type); // 避免使用Attachment等自定义类型
                newObject = DynamicObjectUtil.setDynamicObjectValues(newObject, type.getProperties(), tempMap);
                dCollection.add(newObject);
            }
        }
        // Removal runs only after all inputs are matched, so the loop never scans a collection it
        // is shrinking.
        for (DynamicObject r : mappings.values()) {
            dCollection.remove(r);
        }

        object.set(property, dCollection);
    }
    
	/**
     * 使用带有上下文的上下文处理单据中分录字段的赋值处理
     * 
     * 处理逻辑：
     * 1、先将传递的分录值转换为DynamicObject
     * 2、查询目标中的分录数据id，与分录值转化的DynamicObject集合进行对比
     * 3、匹配成功的DynamicObject更新，未匹配的DynamicObject添加到DynamicObjectCollection
     * 4、对比后目标中存在但未匹配到值的DynamicObject对象进行删除
     * 
     * @param object        主对象
     * @param property      分录属性名
     * @param value         分录值
     * @param type          分录EntityType对象
     * @param dCollection   分录子实体集合
     */	
	private void setEntryValues(DynamicObject object, String property, List<Map<String, Object>> value,
			EntityType type, DynamicObjectCollection dCollection, DataChain parentChain) {
		// Same merge rules as the variant without a chain, with parentChain passed to each row's
		// value setting.
		Map<String, DynamicObject> mappings = new HashMap<String, DynamicObject>();

		for (DynamicObject o : dCollection) {
			mappings.put(o.getPkValue().toString(), o);
		}

		for (Map<String, Object> tempMap : value) {
			Object id = tempMap.get("id");
			if (id != null) {
				DynamicObject existObj = getExistDynamicObject(dCollection, id);
				if (existObj != null) {

					mappings.remove(existObj.getPkValue().toString()); // 移除已设置的条目

					DynamicObjectUtil.setDynamicObjectValues(existObj, type.getProperties(), tempMap, parentChain);
				} else {
					DynamicObject newObject = new DynamicObject(type);// 避免使用Attachment等自定义类型
					newObject.set("id", id);  // 避免值设置中创建新对象
					// Here the new row joins the collection before its values are set, the reverse
					// of the order in the variant without a chain.
					dCollection.add(newObject); // 需要先加入到集合中，避免在设置中创建新对象
					DynamicObjectUtil.setDynamicObjectValues(newObject, type.getProperties(), tempMap, parentChain);
				}
			} else {
				DynamicObject newObject = new DynamicObject(type); // 避免使用Attachment等自定义类型
				dCollection.add(newObject); // 需要先加入到集合中，避免在设置中创建新对象
				DynamicObjectUtil.setDynamicObjectValues(newObject, type.getProperties(), tempMap, parentChain);
			}
		}

		for (DynamicObject r : mappings.values()) {
			dCollection.remove(r);
		}

		object.set(property, dCollection);
	}
	
	
	/**
	 * Linear scan returning the first row whose "id" string equals id.toString(), or null; each
	 * input row triggers a full scan.
	 */
	public DynamicObject getExistDynamicObject(DynamicObjectCollection dCollection, Object id) {
		for (DynamicObject obj : dCollection) {
			if (obj.getString("id").equals(id.toString())) {
				return obj;
			}
		}
		return null;
	}

    @Override
    public void setMapValue(Map<String, Object> map, Map<String, Object> requires, String property, DynamicObject obj) {
        DynamicObjectCollection dynamicObjectCollection = obj.getDynamicObjectCollection(entryProp);
        List<Map<String, Object>> objects = new ArrayList<Map<String, Object>>();
        Map<String, Object> childSelectors = new HashMap<String, Object>();
        // With no requires, every row is converted with an empty selector map. Otherwise the
        // nested selector map under property is modified in place, so the caller's requires also
        // gains the id entry.
        if (requires != null && !requires.isEmpty()) {
            childSelectors = (Map<String, Object>) requires.get(property);
            childSelectors.put("id", "1"); // 选择分录后需选择分录id
        }
        for (DynamicObject object : dynamicObjectCollection) {
            objects.add(DynamicObjectUtil.object2Map(object, childSelectors));
        }
        map.put(property, objects);
    }

    @Override
    public void setSchema(Map<String, Object> map, String parentEntityName, String property) {
        map.put("data_type", "ENTRIES");
        // 仅取主实体名参与hash计算
        int dotIndex = parentEntityName.indexOf('.');
        if (dotIndex > 0) {
            parentEntityName = parentEntityName.substring(0, dotIndex);
        }
        map.put("data_schema", Hash.mur32(parentEntityName + "." + entryProp.getName()));
        map.put("is_nullable", !entryProp.isEntryMustInput());
        // Display names containing "单据" get the generic entry label instead of their own.
        if (entryProp.getDisplayName().toString().contains("单据")) {
            map.put("label", ResManager.loadKDString("分录", "EntryPropSetter_3", "isc-iscb-platform-core", new Object[0]));
        } else {
            map.put("label", entryProp.getDisplayName().toString());
        }
    }

    @Override
    public void setRequiresMap(String property, Map<String, Object> dbRequires, Map<String, Object> requires) {
        IDataEntityType type = entryProp.getItemType();
        Object value = requires.get(property);
        // A null value means the entry was not requested and nothing is added; a non-map value
        // names the entry without a field and is rejected.
        if (value != null) {
            if (value instanceof Map<?, ?>) {
                BasedataPropSetter.recursiveSetValue(property, dbRequires, type, (Map<?, ?>) value);
            } else {
                String text = String.format(ResManager.loadKDString("分录“%1$s”的取值不能仅指定分录名称，正确的设置格式是“%2$s.分录字段名”，例如：%3$s.id。", "EntryPropSetter_8", "isc-iscb-platform-core", new Object[0]),
            		property, property, property);
                throw new IllegalArgumentException(text);
            }
        }
    }

}
