// Stand-in for the host's property class FieldProp of the stand-in entity store.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty {
	public boolean isPrimaryKey() {
		return getParent() != null && getParent().getPrimaryKey() == this;
	}
}
