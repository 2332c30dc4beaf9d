/*
 * Script property accessor for DynamicObject that checks the entity type's declared properties
 * before every read or write.
 */
package kd.isc.iscb.platform.core.fn.ext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.script.accessor.PropertyAccessor;

/**
 * 脚本中按属性名读写 DynamicObject 的字段；对象没有的属性读出为空、不可写入。
 */
public class DynamicObjectPropertyAccessor implements PropertyAccessor<DynamicObject> {

	@Override
	public Class<DynamicObject> getTargetClass() {
		return DynamicObject.class;
	}

	@Override
	public Object get(DynamicObject target, String property) {
		// A name the type does not declare is answered with null here and is never passed to
		// target.get.
		return target.getDataEntityType().getProperties().containsKey(property) ? target.get(property) : null;
	}

	@Override
	public boolean set(DynamicObject target, String property, Object value) {
		// Returns false without touching target when the type does not declare the name.
		if (!target.getDataEntityType().getProperties().containsKey(property)) {
			return false;
		}
		target.set(property, value);
		return true;
	}
}
