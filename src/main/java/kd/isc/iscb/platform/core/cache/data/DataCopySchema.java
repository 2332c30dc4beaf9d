/*
 * Loading the class registers its factory in the static block. After that, get looks integration
 * schemes up by id and throws when one is absent.
 */
package kd.isc.iscb.platform.core.cache.data;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 缓存的集成方案（isc_data_copy）。
 */
public class DataCopySchema extends DynamicObjectHolder {

	private DataCopySchema(DynamicObject cfg) {
		super(cfg);
	}

	public static DynamicObject get(long id) {
		return getConfig(DataCopySchema.class, id);
	}

	static {
		register(DataCopySchema.class, "isc_data_copy", DataCopySchema::new);
	}
}
