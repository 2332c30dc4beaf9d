/*
 * Resolves the integration schema behind an entry field of a metadata record, and passes values
 * through unchanged for saving and JSON output. getSchema looks the schema up from the owner's
 * group id and the item's data_schema number, caches it on the instance, and throws a localized
 * business error when nothing matches.
 */
package kd.isc.iscb.platform.core.cache.data.type;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.except.IscBizException;

public class EntryType implements DataType {

	private DynamicObject item;
	private DynamicObject owner;
	/**
	 * Null until the first getSchema call whose lookup finds a schema.
	 */
	private MetaDataSchema schema;

	public EntryType(DynamicObject item, DynamicObject meta) {
		this.item = item;
		this.owner = meta;
	}

	public MetaDataSchema getSchema() {
		MetaDataSchema schema = this.schema;
		// A lookup that finds nothing leaves the field null and throws, so each later call queries
		// again instead of caching the miss.
		if (schema == null) {
			long dataSource = this.owner.getLong("group_id");
			String number = this.item.getString("data_schema");

			QFilter filter = new QFilter("group", "=", dataSource).and("number", "=", number);
			schema = this.schema = MetaDataSchema.getOneSchemaByFilter(filter);

			if (schema == null) {
				Object ds = this.owner.getDynamicObject("group").get("number");
				throw new IscBizException(String.format(ResManager.loadKDString("没有找到分录实体（%1$s@%2$s）的集成对象。", "EntryType_2",
						"isc-iscb-platform-core", new Object[0]), number, ds));
			}
		}

		return schema;
	}

	@Override
	public Object narrow(Object outerValue) {
		throw new UnsupportedOperationException("TODO");
	}

	@Override
	public Object forSave(Object innerValue) {
		return innerValue;
	}

	public Object forJson(Object object) {
		return object;
	}
}
