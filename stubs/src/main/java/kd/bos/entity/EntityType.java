// Stand-in for the host's entity type (an entity or an entry of the stand-in entity store).
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
	public EntityType(String name) {
		super(name);
	}
}
