// Stand-in for the host's item-class field: a base-data reference whose entity is named by another field.
package kd.bos.entity.property;

public class ItemClassProp extends BasedataProp {

	private String typePropName;

	public String getTypePropName() {
		return typePropName;
	}

	public void setTypePropName(String typePropName) {
		this.typePropName = typePropName;
	}
}
