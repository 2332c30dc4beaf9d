// Stand-in for the host's base-data entity type (every main entity of the stand-in store can be referenced as base data).
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
	public BasedataEntityType(String name) {
		super(name);
	}
}
