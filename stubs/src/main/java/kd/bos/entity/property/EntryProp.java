// Stand-in for the host's entry field: rows of a child table exposed as a DynamicObjectCollection.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {

	private DynamicObjectType itemType;

	public EntryProp() {
		setPropertyType(DynamicObjectCollection.class);
	}

	public IDataEntityType getItemType() {
		return itemType;
	}

	public DynamicObjectType getDynamicCollectionItemPropertyType() {
		return itemType;
	}

	public void setItemType(DynamicObjectType itemType) {
		this.itemType = itemType;
	}

	public boolean isEntryMustInput() {
		return isMustInput();
	}
}
