// Stand-in for the host's dynamic entity type: name, table (alias), properties and primary key.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {

	private final String name;
	private String alias;
	private IDataEntityType parent;
	private IDataEntityProperty primaryKey;
	private String dbRouteKey = "ISCB";
	private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

	public DynamicObjectType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getDBRouteKey() {
		return dbRouteKey;
	}

	public void setDBRouteKey(String dbRouteKey) {
		this.dbRouteKey = dbRouteKey;
	}

	/**
	 * In this stub the display name is always the type's name as zh_CN text; the host gives the
	 * caption set in the entity's metadata.
	 */
	public LocaleString getDisplayName() {
		return new LocaleString(name);
	}

	public IDataEntityType getParent() {
		return parent;
	}

	public void setParent(IDataEntityType parent) {
		this.parent = parent;
	}

	public IDataEntityProperty getPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(IDataEntityProperty primaryKey) {
		this.primaryKey = primaryKey;
	}

	public DataEntityPropertyCollection getProperties() {
		return properties;
	}

	public DynamicProperty getProperty(String name) {
		return (DynamicProperty) properties.get(name);
	}

	public void addProperty(DynamicProperty p) {
		p.setParent(this);
		properties.add(p);
	}

	@Override
	public String toString() {
		return name;
	}
}
