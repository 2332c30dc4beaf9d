// Stand-in for the host's log-database ORM (the one embedded database here).
package kd.bos.logorm.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logorm.LogORM;

public class LogORMDBImpl extends LogORM {

	public void insert(List<DynamicObject> list) {
		saveAll(list);
	}

	public void update(List<DynamicObject> list) {
		saveAll(list);
	}
}
