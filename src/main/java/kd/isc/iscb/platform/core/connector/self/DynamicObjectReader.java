/*
 * Reads requested fields of a business entity into plain maps through the ORM, with multi-language
 * values loaded. splitRequires partitions the requested fields into shards: one header shard for
 * plain fields and one shard per entry property, each carrying "id". Each shard is queried
 * separately and merged into one map per record. One read overload takes a single id, one takes an
 * id list and keeps its order, and one streams filtered rows through SelfObjectReader or
 * SelfObjectReaderB keyed by id.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.ORM;
import kd.bos.orm.ORMHint;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.platform.core.dc.e.SQLUtil;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.connector.TableUtil;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.ObjectReader;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class DynamicObjectReader {

	public static Map<String, Object> read(String entity, Object id, Map<String, Object> requires) {
		List<Map<String, Object>> requiresSharding = splitRequires(entity, requires);
		// Shards are merged with putAll, so a key returned by several shards keeps the value of
		// the last one. A missing record leaves the map empty.
		Map<String, Object> data = new LinkedHashMap<String, Object>(requires.size());
		ORM orm = ORM.create();

		ORMHint hint = orm.hint();
		// The hint is set on the same ORM instance that every shard query uses.
		hint.setLoadMultiLang(true);

		for (Map<String, Object> shard : requiresSharding) {
			mergeSharding(data, entity, id, orm, shard);
		}
		return data;
	}

	public static Collection<Map<String, Object>> read(String entity, List<Object> idList, Map<String, Object> requires) {
		// Records are keyed by their id as a string, so lookups by D.s(id) match regardless of the
		// id object's type.
		Map<String, Map<String, Object>> idToData = new LinkedHashMap<String, Map<String, Object>>(idList.size());
		List<Map<String, Object>> requiresSharding = splitRequires(entity, requires);
		ORM orm = ORM.create();
		ORMHint hint = orm.hint();
		hint.setLoadMultiLang(true);
		for (Map<String, Object> shard : requiresSharding) {
			String selectProperties = SQLUtil.toPlainRequires(entity, null, shard);
			DynamicObjectCollection list = orm.query(entity, selectProperties, new QFilter[] { new QFilter("id", "in", idList) });
			for (DynamicObject object : list) {
				addData(idToData, shard, object);
			}
		}
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(idList.size());
		// Output follows idList order. An id with no row gets a placeholder holding the id and
		// "#message" = "not exists"; a repeated id yields the same map again.
		for (Object id : idList) {
			String key = D.s(id);
			Map<String, Object> map = idToData.get(key);
			if (map == null) {
				map = new LinkedHashMap<String, Object>();
				map.put("id", id);
				map.put("#message", "not exists");
			}
			list.add(map);
		}
		return list;
	}

	public static Map<String, Map<String, Object>> read(String entity, Map<String, Object> requires, QFilter[] filters) {
		Map<String, Map<String, Object>> idToData = new LinkedHashMap<String, Map<String, Object>>();
		ObjectReader<Map<String, Object>> reader;

		// TableUtil.useBatchQuery decides between the batch reader and the plain reader.
		if (TableUtil.useBatchQuery(requires)) {
			reader = new SelfObjectReaderB(entity, requires, filters, null, true);
		} else {
			reader = new SelfObjectReader(entity, requires, filters, null, true);
		}

		try {
			Map<String, Object> data = reader.read();
			while (data != null) {
				String id = D.s(data.get("id"));
				// If two rows share an id, the later row replaces the earlier one in the result.
				idToData.put(id, data);
				data = reader.read();
			}
		} finally {
			// The reader is closed even when reading fails.
			DbUtil.close(reader);
		}
		return idToData;
	}

	private static void addData(Map<String, Map<String, Object>> idToData, Map<String, Object> shard, DynamicObject object) {
		String id = D.s(object.get("id"));
		Map<String, Object> data = idToData.get(id);
		if (data == null) {
			// The merged map is a HashMap, so field order is not kept, unlike the ordered
			// placeholder maps.
			data = new HashMap<String, Object>();
			idToData.put(id, data);
		}
		Map<String, Object> map = DynamicObjectUtil.object2Map(object, shard);
		data.putAll(map);
	}

	private static void mergeSharding(Map<String, Object> data, String entity, Object id, ORM orm, Map<String, Object> shard) {
		// SQLUtil turns the shard into the select list for this one query.
		String selectProperties = SQLUtil.toPlainRequires(entity, null, shard);
		DynamicObject object = orm.queryOne(entity, selectProperties, new QFilter[] { new QFilter("id", "=", id) });
		if (object != null) {
			Map<String, Object> map = DynamicObjectUtil.object2Map(object, shard);
			data.putAll(map);
		}
	}

	/**
	 * Example: with requires {name:1, entries:{...}, x:1}, where entries is an EntryProp and x is
	 * not a property, the result is [{id:1, name:1}, {id:1, entries:{...}}]; x is dropped.
	 */
	private static List<Map<String, Object>> splitRequires(String entity, Map<String, Object> requires) {
		List<Map<String, Object>> requiresSharding = new ArrayList<Map<String, Object>>(4);
		Map<String, Object> header = new LinkedHashMap<String, Object>(requires.size());
		// The header shard always comes first, so at least one query runs even when only entry
		// fields were requested.
		header.put("id", Integer.valueOf(1));
		requiresSharding.add(header);
		MainEntityType meta = EntityMetadataCache.getDataEntityType(entity);
		for (Map.Entry<String, Object> e : requires.entrySet()) {
			String key = e.getKey();
			DynamicProperty property = meta.getProperty(key);
			if (property == null) {
				continue;
			}
			if (property instanceof EntryProp) {
				Map<String, Object> items = new LinkedHashMap<String, Object>(2);
				items.put("id", Integer.valueOf(1));
				items.put(key, e.getValue());
				requiresSharding.add(items);
			} else {
				header.put(key, e.getValue());
			}
		}
		return requiresSharding;
	}
}
