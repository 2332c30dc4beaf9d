/*
 * Looks up DynamicObjects through BusinessDataServiceHelper's own cached loads, by id, by number
 * or by arbitrary filters, without going through CacheableObjectManager.
 */
package kd.isc.iscb.platform.core.cache;

import java.util.Arrays;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DynamicObjectCacheProxy {

	public static DynamicObject getById(Object id, String entity) {
		return BusinessDataServiceHelper.loadSingleFromCache(id, entity);
	}

	public static DynamicObject getByNumber(String entity, String number) {
		QFilter filter = new QFilter("number", "=", number);
		return getByFilter(entity, filter);
	}

	public static DynamicObject getByFilter(String entity, QFilter... filter) {
		Map<?, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(entity, filter);
		// A lookup may match at most one record: none gives null, one is returned, and several
		// raise IllegalArgumentException listing the filters and the entity.
		switch (map.size()) {
			case 0:
				return null;
			case 1:
				return map.values().iterator().next();
			default:
				throw new IllegalArgumentException(
						String.format(ResManager.loadKDString("通过条件（%1$s）获取到多个类型为（%2$s）的动态对象。", "DynamicObjectCacheProxy_3", "isc-iscb-platform-core"),
								Arrays.toString(filter), entity));
		}
	}
}
