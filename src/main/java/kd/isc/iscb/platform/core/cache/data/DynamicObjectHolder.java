/*
 * Base of cache entries that wrap one entity row. Each subclass calls register in its static block
 * with its entity name and private constructor, and reads rows back through getConfig or configOf.
 */
package kd.isc.iscb.platform.core.cache.data;

import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.cache.CacheableObjectFactory;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.mem.ObjectSizeIgnored;

/**
 * 只缓存一条实体数据的缓存对象的公共部分。
 */
abstract class DynamicObjectHolder implements ObjectSizeIgnored {

	protected final DynamicObject cfg;

	DynamicObjectHolder(DynamicObject cfg) {
		this.cfg = cfg;
	}

	public DynamicObject getConfig() {
		return cfg;
	}

	static <T extends DynamicObjectHolder> void register(final Class<T> target, final String entity,
			final Function<DynamicObject, T> creator) {
		CacheableObjectManager.registerFactory(new CacheableObjectFactory<T>() {
			@Override
			public String entityType() {
				return entity;
			}

			@Override
			public T create(DynamicObject cfg) {
				// Null rows are never passed to the creator, so subclass constructors always
				// receive a row.
				return cfg == null ? null : creator.apply(cfg);
			}

			@Override
			public Class<T> target() {
				return target;
			}
		});
	}

	/**
	 * 按ID取缓存的实体数据，不存在时报错。
	 */
	static <T extends DynamicObjectHolder> DynamicObject getConfig(Class<T> target, long id) {
		T obj = CacheableObjectManager.get(target, id);
		if (obj == null) {
			// The message names the subclass's simple name (for example ServiceFlow) together with
			// the id.
			throw new IscBizException(String.format(ResManager.loadKDString("没有找到ID为（%1$s）的%2$s。", "DynamicObjectHolder_0",
					"isc-iscb-platform-core", new Object[0]), id, target.getSimpleName()));
		}
		return obj.cfg;
	}

	static DynamicObject configOf(DynamicObjectHolder obj) {
		// Unlike getConfig, this returns null for a missing entry instead of throwing.
		return obj == null ? null : obj.cfg;
	}
}
