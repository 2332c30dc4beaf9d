// Stand-in for the host's multi-select base-data field: rows (pkid, fbasedataid) of a link table (fpkid, fid,
// fbasedataid); the referenced entity is the one of the rows' fbasedataid field.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends DynamicProperty {

	private DynamicObjectType itemType;

	public MulBasedataProp() {
		setPropertyType(DynamicObjectCollection.class);
	}

	private BasedataProp ref() {
		return (BasedataProp) itemType.getProperty("fbasedataid");
	}

	public String getBaseEntityId() {
		return ref().getBaseEntityId();
	}

	public DynamicObjectType getComplexType() {
		return ref().getComplexType();
	}

	public DynamicObjectType getDynamicCollectionItemPropertyType() {
		return itemType;
	}

	public void setItemType(DynamicObjectType itemType) {
		this.itemType = itemType;
	}
}
