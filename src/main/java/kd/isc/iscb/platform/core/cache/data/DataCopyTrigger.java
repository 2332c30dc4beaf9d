/*
 * Loading the class registers its factory. get then returns the cached row for an id and throws
 * when no such trigger exists.
 */
package kd.isc.iscb.platform.core.cache.data;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 缓存的启动方案（isc_data_copy_trigger）。
 */
public class DataCopyTrigger extends DynamicObjectHolder {

	private DataCopyTrigger(DynamicObject cfg) {
		super(cfg);
	}

	public static DynamicObject get(long id) {
		return getConfig(DataCopyTrigger.class, id);
	}

	static {
		register(DataCopyTrigger.class, "isc_data_copy_trigger", DataCopyTrigger::new);
	}
}
