// Stand-in for the host's entity metadata: an entity or entry type of the stand-in entity store.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {
	String getName();

	String getAlias();

	String getDBRouteKey();

	LocaleString getDisplayName();

	IDataEntityType getParent();

	IDataEntityProperty getPrimaryKey();

	DataEntityPropertyCollection getProperties();
}
