/*
 * Static pass-through to BusinessDataServiceHelper.loadSingle that loads one record by id with an
 * already resolved DynamicObjectType rather than an entity name.
 */
package kd.isc.iscb.platform.core.proxy;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 通过平台的业务数据服务读取数据。
 */
public class BusinessDataServiceHelperProxy {

	public static DynamicObject loadSingle(Object id, DynamicObjectType type) {
		return BusinessDataServiceHelper.loadSingle(id, type);
	}
}
