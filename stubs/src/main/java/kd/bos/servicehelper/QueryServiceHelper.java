// Stand-in for the host's query service: flat rows of the selected fields ("a,b,ref.id,ref.number") from the
// stand-in entity store.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

	public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
		return EntityStore.query(entity, fields, filters, null, -1);
	}

	public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
		return EntityStore.query(entity, fields, filters, orderBy, -1);
	}

	public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
		return EntityStore.query(entity, fields, filters, orderBy, top);
	}

	public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
		DynamicObjectCollection rows = EntityStore.query(entity, fields, filters, null, 1);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public static boolean exists(String entity, QFilter[] filters) {
		return !EntityStore.ids(EntityMetadataCache.getDataEntityType(entity), filters, null, 1).isEmpty();
	}

	public static boolean exists(String entity, Object pk) {
		return exists(entity, new QFilter[] { new QFilter("id", "=", pk) });
	}

	public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int limit) {
		return EntityStore.ids(EntityMetadataCache.getDataEntityType(entity), filters, orderBy, limit);
	}
}
