// Stand-in for the host's form data model.
package kd.bos.entity.datamodel;

import kd.bos.entity.MainEntityType;

public interface IDataModel {
	MainEntityType getDataEntityType();

	void setValue(String name, Object value);
}
