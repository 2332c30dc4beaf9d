// Stand-in for the host's log ORM: log objects kept in the stand-in entity store.
package kd.bos.logorm;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logorm.impl.LogORMStandardImpl;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;

public abstract class LogORM {

	public static LogORM create() {
		return new LogORMStandardImpl();
	}

	/** One page of flat rows ordered by id: page pageIndex (from 0) of pageSize rows; pageSize <= 0 = all rows. */
	public DynamicObjectCollection query(String entity, String fields, QFilter[] filters, int pageIndex, int pageSize) {
		DynamicObjectCollection rows = EntityStore.query(entity, fields, filters, "id",
				pageSize <= 0 ? -1 : (pageIndex + 1) * pageSize);
		if (pageSize > 0) {
			rows.subList(0, Math.min(rows.size(), pageIndex * pageSize)).clear();
		}
		return rows;
	}

	protected void saveAll(List<DynamicObject> list) {
		EntityStore.save(list.toArray(new DynamicObject[0]));
	}
}
