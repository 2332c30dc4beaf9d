// Stand-in for the host's delete service: deletes the objects matching the filters, with their entries.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

	public static int delete(String entity, QFilter[] filters) {
		DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
		return EntityStore.delete(type, EntityStore.ids(type, filters, null, -1)).size();
	}
}
