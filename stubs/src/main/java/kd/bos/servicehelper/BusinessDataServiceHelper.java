// Stand-in for the host's business data service: loads whole objects from the stand-in entity store (the cache
// variants load the same way).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

	public static DynamicObject newDynamicObject(String entity) {
		return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
	}

	/**
	 * The fields argument is ignored in these load and loadSingle overloads, so every call loads
	 * whole objects with all their properties; the host loads only the listed properties.
	 */
	public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
		return load(entity, fields, filters, null);
	}

	public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
		return load(entity, fields, filters, orderBy, 0, -1);
	}

	/** The rows from start, at most limit of them (limit < 0: all). */
	public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy, int start,
			int limit) {
		DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
		List<Object> ids = EntityStore.ids(type, filters, orderBy, limit < 0 ? -1 : start + limit);
		return EntityStore.load(type, ids.subList(Math.min(start, ids.size()), ids.size()));
	}

	public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
		return EntityStore.load(type, Arrays.asList(pks));
	}

	public static DynamicObject loadSingle(Object pk, String entity) {
		return loadSingle(pk, EntityMetadataCache.getDataEntityType(entity));
	}

	public static DynamicObject loadSingle(Object pk, String entity, String fields) {
		return loadSingle(pk, entity);
	}

	/** The object with this id; a missing one throws the host's "data not exist" error. */
	public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
		DynamicObject[] found = EntityStore.load(type, Arrays.asList(pk));
		if (found.length == 0) {
			throw new KDException(new ErrorCode("bos.orm.read.dataNotExist", "data not exist"),
					"data not exist: " + type.getName() + " " + pk);
		}
		return found[0];
	}

	public static DynamicObject loadSingle(String entity, QFilter[] filters) {
		DynamicObject[] found = load(entity, "id", filters, null, 0, 1);
		return found.length == 0 ? null : found[0];
	}

	public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
		return loadSingle(entity, filters);
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entity) {
		return loadSingle(pk, entity);
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entity, String fields) {
		return loadSingle(pk, entity);
	}

	public static DynamicObject loadSingleFromCache(String entity, String fields, QFilter[] filters) {
		return loadSingle(entity, filters);
	}

	public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
		return loadSingle(entity, filters);
	}

	public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
		return byId(load(entity, "id", filters));
	}

	public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
		return byId(load(pks, type));
	}

	private static Map<Object, DynamicObject> byId(DynamicObject[] objects) {
		Map<Object, DynamicObject> map = new LinkedHashMap<>();
		for (DynamicObject o : objects) {
			map.put(o.getPkValue(), o);
		}
		return map;
	}
}
