/*
 * Finds the metadata schema record for an entity within a data source and turns its property rows
 * into an ordered map from property name to DataType. For the two attachment entities, a missing
 * record is first synced from the data source and then reloaded. getLongestEntryProperty walks a
 * dotted property path through nested EntryCollectionType property maps.
 */
package kd.isc.iscb.platform.core.dc.e.d;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.platform.core.meta.MetaSchemaUtil;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.except.IscBizException;

public class Util {

	public static DynamicObject findMetaSchema(long dataSourceId, String entityNumber) {
		QFilter filter = new QFilter("number", "=", entityNumber)
				.and(new QFilter("group", "=", dataSourceId));
		DynamicObject obj = MetaDataSchema.getOneByFilter(filter);
		if (obj != null) {
			return obj;
		}
		// Only these two entity numbers are synced when no record exists; every other missing
		// entity fails at once.
		if("bos_attachment".equals(entityNumber) || "bd_attachment".equals(entityNumber)) {
			//附件支持直接同步
			return syncAttachment(dataSourceId, entityNumber);
		}
		throw new IscBizException(String.format(ResManager.loadKDString("编码是（%s）的元数据未找到。", "Util_26", "isc-iscb-platform-core"), entityNumber));
	}

	/**
	 * Looks up the database type through the data source's dblink_id. Only the "ierp" and "self"
	 * types are synced; any other type raises the same not-found error as findMetaSchema.
	 */
	private static DynamicObject syncAttachment(long dataSourceId, String entity) {
		DynamicObject ds = BusinessDataServiceHelper.loadSingle(dataSourceId, "isc_data_source");
		//判断数据源的数据库类型
		DynamicObject link = BusinessDataServiceHelper.loadSingle("isc_database_link", "database_type", new QFilter[]{new QFilter("id", "=", ds.getLong("dblink_id"))});
		String type = D.s(link.get("database_type"));
		if("ierp".equals(type) || "self".equals(type)) {
			Map<String, MetaType> metas = new HashMap<>(2);
			metas.put(entity, MetaType.ENTITY);


			// syncMetaBasic must run first because it returns the id that syncMetaSchema fills in
			// and that is then reloaded as an isc_metadata_schema record.
			Object id = MetaSchemaUtil.syncMetaBasic(ds, metas.entrySet().iterator().next());
			MetaSchemaUtil.syncMetaSchema(id);

			return BusinessDataServiceHelper.loadSingle(id, "isc_metadata_schema");
		}

		throw new IscBizException(String.format(ResManager.loadKDString("编码是（%s）的元数据未找到。", "Util_26", "isc-iscb-platform-core"), entity));
	}

	/**
	 * The LinkedHashMap keeps the row order of prop_entryentity. If two rows share a prop_name,
	 * the later DataType replaces the earlier one.
	 */
	public static Map<String, DataType> getProperties(DynamicObject schema) {
		Map<String, DataType> properties = new LinkedHashMap<String, DataType>();
		DynamicObjectCollection prop_entryentity = (DynamicObjectCollection)schema.get("prop_entryentity");
		for (DynamicObject p : prop_entryentity) {
			DataType dt = getDataType(schema, p);
			String name = p.getString("prop_name");
			properties.put(name, dt);
		}
		return properties;
	}
	
	/**
	 * 获取已给属性路径中最长的一个实体表的路径
	 * 如 a.b 则分析 a ，a.b ， b 三个实体中 a.b 是实体表，则返回 a.b
	 */
	public static String getLongestEntryProperty(Map<String, DataType> properties, String propName) {
		if (properties == null || propName == null) {
			return null;
		}
		
		// For "a.b.c", where a is an entry table whose properties include an entry table b, and c
		// is not one, the loop appends "a" and then "b" and stops at c, giving "a.b". A name
		// without a dot returns null, and a path whose first segment is not an entry table leaves
		// the builder empty.
		String[] path = propName.split("\\.");
		if (path.length > 1) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < path.length; i++) {
				String name = path[i];
				DataType type = properties.get(name);
				if (!(type instanceof EntryCollectionType)) {
					//不是实体表类型，则认为不匹配
					break;
				}
				if (i > 0) {
					sb.append('.');
				}
				sb.append(name);
				// Each next segment is looked up in the nested entry's own properties, not in the
				// top-level map.
				properties = ((EntryCollectionType) type).getProperties();
			}
			return D.s(sb);
		}
		return null;
	}

	/**
	 * Checks the data type codes in a fixed order. Except for the map codes, the match is
	 * case-sensitive, and any unknown code falls back to SimpleValueType. Each ENTRIES property
	 * gets a new EntryCollectionType built from the schema's group_id and the row's data_schema.
	 * All other types are shared singletons.
	 */
	private static DataType getDataType(DynamicObject schema, DynamicObject p) {
		String data_type = D.s(p.get("data_type"));
		if ("REF".equals(data_type)) {
			return ObjectRefType.INS;
		}
		else if("ml_string".equals(data_type)) {
			return MultiLangStringType.INS;
		}
		else if("ml_string_k3c".equals(data_type)) {
			return MultiLangStringK3CType.INS;
		}
		else if ("ENTRIES".equals(data_type)) {
			return new EntryCollectionType(schema.getLong("group_id"), p.getString("data_schema"));
		}
		else if(isMapType(data_type)) {
			return MapValueType.INS;
		}

		return SimpleValueType.INS;
	}

	private static boolean isMapType(String data_type) {
		return "struct".equalsIgnoreCase(data_type) 
				|| "map".equalsIgnoreCase(data_type) 
				|| "meta".equalsIgnoreCase(data_type);
	}

}
