// Stand-in for the host's standard log ORM.
package kd.bos.logorm.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logorm.LogORM;

public class LogORMStandardImpl extends LogORM {

	public void save(List<DynamicObject> list) {
		saveAll(list);
	}
}
