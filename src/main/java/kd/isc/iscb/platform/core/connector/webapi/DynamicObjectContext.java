/*
 * Adapts a DynamicObject to the script Context interface, so names used in a script resolve to the
 * entity's properties.
 */
package kd.isc.iscb.platform.core.connector.webapi;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.script.context.Context;

/**
 * 脚本中的实体数据：按属性名读写一条实体数据（如this、$schema、$process）。
 */
public class DynamicObjectContext implements Context {

	private final DynamicObject obj;

	public DynamicObjectContext(DynamicObject obj) {
		this.obj = obj;
	}

	public DynamicObject getDynamicObject() {
		return obj;
	}

	@Override
	public Object get(String name) {
		return contains(name) ? obj.get(name) : null;
	}

	@Override
	public boolean set(String name, Object value) {
		if (!contains(name)) {
			return false;
		}
		obj.set(name, value);
		return true;
	}

	@Override
	public boolean contains(String name) {
		// Only names declared by the entity type count; for any other name get returns null and
		// set returns false, leaving obj unchanged.
		return obj.getDataEntityType().getProperties().containsKey(name);
	}
}
