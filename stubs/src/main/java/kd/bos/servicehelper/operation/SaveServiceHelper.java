// Stand-in for the host's save service: upserts objects in the stand-in entity store (ids from IDService when 0).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.EntityStore;

public class SaveServiceHelper {

	public static Object[] save(DynamicObject[] objects) {
		return EntityStore.save(objects);
	}

	public static void update(DynamicObject object) {
		EntityStore.save(new DynamicObject[] { object });
	}
}
