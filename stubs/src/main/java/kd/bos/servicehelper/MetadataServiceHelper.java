// Stand-in for the host's metadata service: entity types from the stand-in metadata cache.
package kd.bos.servicehelper;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {

	public static MainEntityType getDataEntityType(String entity) {
		return EntityMetadataCache.getDataEntityType(entity);
	}
}
