/*
 * Caches isc_data_comp records through CacheableObjectManager. Loading the class registers a
 * factory that wraps each record, and the static lookups return the wrapped record.
 */
package kd.isc.iscb.platform.core.datacomp.param;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.cache.CacheableObjectFactory;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.mem.ObjectSizeIgnored;

public class DataCompSchema implements ObjectSizeIgnored {
	
	private DynamicObject cfg;
	
	static {
		CacheableObjectManager.registerFactory(new CacheableObjectFactory<DataCompSchema>() {
			@Override
			public String entityType() {
				return "isc_data_comp";
			}

			@Override
			public DataCompSchema create(DynamicObject cfg) {
				return new DataCompSchema(cfg);
			}

			@Override
			public Class<DataCompSchema> target() {
				return DataCompSchema.class;
			}
			
		});
	}

	private DataCompSchema(DynamicObject cfg) {
		this.cfg = cfg;
	}

	public static DynamicObject get(long id) {
		// Dereferences the cache result directly, unlike getByNumber, which checks for null.
		return CacheableObjectManager.get(DataCompSchema.class, id).cfg;
	}
	
	public static DynamicObject getByNumber(String number) {
		DataCompSchema comp = CacheableObjectManager.getByNumber(DataCompSchema.class, number);
		// A missing number raises IscBizException naming the number instead of returning null.
		if(comp == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("编码为（%s）的对比方案未找到记录。", "DataCompSchema_1", "isc-iscb-platform-core"), number));
		}
		return comp.cfg;
	}
}
