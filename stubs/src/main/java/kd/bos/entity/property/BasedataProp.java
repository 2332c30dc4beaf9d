// Stand-in for the host's base-data reference field: its column holds the referenced object's id.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

public class BasedataProp extends DynamicProperty {

	private String baseEntityId;

	public String getBaseEntityId() {
		return baseEntityId;
	}

	public void setBaseEntityId(String baseEntityId) {
		this.baseEntityId = baseEntityId;
	}

	public DynamicObjectType getComplexType() {
		return EntityMetadataCache.getRefType(baseEntityId);
	}

	public DynamicObjectType getDynamicComplexPropertyType() {
		return getComplexType();
	}

	public IDataEntityProperty getRefIdProp() {
		return getComplexType().getPrimaryKey();
	}

	public void setValue(DynamicObject obj, DynamicObject value) {
		obj.set(getName(), value);
	}
}
