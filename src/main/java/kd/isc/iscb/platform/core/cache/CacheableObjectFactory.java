/*
 * Describes how the cache builds objects of one target class from rows of one entity type.
 * Implementations are passed to CacheableObjectManager.registerFactory.
 */
package kd.isc.iscb.platform.core.cache;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.misc.mem.ObjectSizeIgnored;

/**
 * 可缓存对象的工厂：说明对象来自哪个实体，以及如何由实体数据创建。
 */
public interface CacheableObjectFactory<T extends ObjectSizeIgnored> {

	String entityType();

	T create(DynamicObject cfg);

	Class<T> target();

	/**
	 * 加载实体时选取的字段，null表示全部字段。
	 */
	default String getDynamicObjectSelector() {
		return null;
	}
}
