/*
 * Cached integration objects, found by id, by data source and full name, or by any filter. The
 * filter lookups return null when nothing matches, while the id lookup throws.
 */
package kd.isc.iscb.platform.core.cache.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;

/**
 * 缓存的集成对象（isc_metadata_schema）。
 */
public class MetaDataSchema extends DynamicObjectHolder {

	private MetaDataSchema(DynamicObject cfg) {
		super(cfg);
	}

	public static DynamicObject get(long id) {
		return getConfig(MetaDataSchema.class, id);
	}

	/**
	 * 按数据源和全名查找集成对象，可限定类型；找不到时返回null。
	 */
	public static DynamicObject get(long dataSourceId, String fullName, String... types) {
		QFilter filter = new QFilter("group", "=", dataSourceId).and(new QFilter("full_name", "=", fullName));
		// With no types given, the match ignores type; passing two types restricts it to an 'in'
		// over both.
		if (types.length > 0) {
			filter = filter.and(new QFilter("type", "in", types));
		}
		return getOneByFilter(filter);
	}

	public static DynamicObject getOneByFilter(QFilter filter) {
		return configOf(getOneSchemaByFilter(filter));
	}

	public static MetaDataSchema getOneSchemaByFilter(QFilter filter) {
		return CacheableObjectManager.getOneByFilter(MetaDataSchema.class, filter);
	}

	static {
		register(MetaDataSchema.class, "isc_metadata_schema", MetaDataSchema::new);
	}
}
