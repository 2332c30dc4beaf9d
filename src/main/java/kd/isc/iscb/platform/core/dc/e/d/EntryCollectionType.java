/*
 * Property type named ENTRIES that loads the types of its row properties on the first
 * getProperties call, by finding the meta schema for its group id and data schema number.
 */
package kd.isc.iscb.platform.core.dc.e.d;

import java.util.Map;

import kd.isc.iscb.util.dt.DataType;

/**
 * An entry (child rows) property; its row properties come from the integration object named by
 * the property's data schema, in the same data source.
 */
public class EntryCollectionType extends PlainValueType {

	private final long groupId;
	private final String dataSchemaNumber;
	private volatile Map<String, DataType> properties;

	public EntryCollectionType(long groupId, String dataSchemaNumber) {
		super("ENTRIES");
		this.groupId = groupId;
		this.dataSchemaNumber = dataSchemaNumber;
	}

	public Map<String, DataType> getProperties() {
		// The field is read once into a local. Threads that race here may each load the
		// properties; each returns its own map, and the field keeps the one written last.
		Map<String, DataType> p = properties;
		if (p == null) {
			properties = p = Util.getProperties(Util.findMetaSchema(groupId, dataSchemaNumber));
		}
		return p;
	}
}
