// Stand-in for the host's property metadata: a field of an entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
	String getName();

	String getAlias();

	int getTableGroup();

	/** java.sql.Types of the column. */
	int getDbType();

	IDataEntityType getParent();

	Class<?> getPropertyType();

	LocaleString getDisplayName();
}
