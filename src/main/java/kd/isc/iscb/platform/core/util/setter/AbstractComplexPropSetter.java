/*
 * Shared Setter logic for properties that reference other entities. When writing, setMapRefs finds
 * the referenced row by field values and loads the full object. When reading, setMapValue turns a
 * referenced object into its primary key, or into a nested map when the requirement names
 * sub-fields. setRequiresMap expands such sub-field requirements through BasedataPropSetter.
 * Subclasses supply the DynamicObjectType used for loading and for expansion.
 */
package kd.isc.iscb.platform.core.util.setter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.proxy.BusinessDataServiceHelperProxy;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 引用其他实体（基础资料）的属性的公共部分：取值时引用对象按取数设置展开，取数设置可以是子字段的Map。
 */
public abstract class AbstractComplexPropSetter implements Setter {

	/**
	 * 被引用的实体
	 */
	protected String entity;

	protected AbstractComplexPropSetter(String entity) {
		this.entity = entity;
	}

	/**
	 * The type returned here is used both to load the referenced object and to expand nested
	 * requirements.
	 */
	protected abstract DynamicObjectType getDynamicObjectType(String entity);

	/**
	 * 按字段值（如{"number": "001"}）找到唯一的引用对象并赋值；空Map置空，找不到或找到多个时报错。
	 */
	protected void setMapRefs(DynamicObject object, String property, Map<String, Object> keys) {
		if (keys.isEmpty()) {
			object.set(property, null);
			return;
		}
		List<QFilter> filters = new ArrayList<>(keys.size());
		// Each key becomes an equality filter, and all filters must hold together.
		for (Map.Entry<String, Object> e : keys.entrySet()) {
			filters.add(new QFilter(e.getKey(), "=", e.getValue()));
		}
		DynamicObjectCollection rows = QueryServiceHelper.query(entity, "id", filters.toArray(new QFilter[0]));
		// Exactly one match is required. For example, {number: 001} matching two rows throws with
		// count 2.
		if (rows.size() != 1) {
			throw new IscBizException(String.format(ResManager.loadKDString("按%1$s找到%2$s个%3$s的数据，应为1个。",
					"AbstractComplexPropSetter_0", "isc-iscb-platform-core", new Object[0]), keys, rows.size(), entity));
		}
		// Only the id is queried first. The object is then loaded in full with the subclass's
		// type.
		object.set(property, BusinessDataServiceHelperProxy.loadSingle(rows.get(0).get("id"), getDynamicObjectType(entity)));
	}

	/**
	 * 没有该属性的子字段取数设置时只取引用对象的主键。
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void setMapValue(Map<String, Object> map, Map<String, Object> requires, String property, DynamicObject obj) {
		Object value = obj.get(property);
		Object sub = requires == null ? null : requires.get(property);
		// A null value or a value that is not an object is copied as it is.
		if (!(value instanceof DynamicObject)) {
			map.put(property, value);
		} else if (sub instanceof Map) {
			map.put(property, DynamicObjectUtil.object2Map((DynamicObject) value, (Map) sub));
		} else {
			// For example, requires {customer: 1} stores only the customer's primary key.
			map.put(property, ((DynamicObject) value).getPkValue());
		}
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void setRequiresMap(String property, Map<String, Object> dbRequires, Map<String, Object> requires) {
		Object value = requires.get(property);
		// A Map requirement is expanded through the referenced type. Any other value is kept as
		// given.
		if (value instanceof Map) {
			BasedataPropSetter.recursiveSetValue(property, dbRequires, getDynamicObjectType(entity), (Map) value);
		} else {
			dbRequires.put(property, value);
		}
	}
}
