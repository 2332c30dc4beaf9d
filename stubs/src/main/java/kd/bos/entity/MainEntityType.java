// Stand-in for the host's main entity type: an entity with its entries.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class MainEntityType extends EntityType {

	private final Map<String, EntityType> allEntities = new LinkedHashMap<>();

	public MainEntityType(String name) {
		super(name);
		allEntities.put(name, this);
	}

	/** The application of the entity: the prefix of its number (entity numbers start with their app's number). */
	public String getAppId() {
		int i = getName().indexOf('_');
		return i > 0 ? getName().substring(0, i) : getName();
	}

	public Map<String, EntityType> getAllEntities() {
		return allEntities;
	}
}
