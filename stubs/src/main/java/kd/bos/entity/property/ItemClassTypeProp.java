// Stand-in for the host's item-class type field: the entity types an item-class field may reference.
package kd.bos.entity.property;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ItemClassTypeProp extends FieldProp {

	private final Map<String, DynamicObjectType> itemTypes = new LinkedHashMap<>();

	public Map<String, DynamicObjectType> getItemTypes() {
		return itemTypes;
	}
}
