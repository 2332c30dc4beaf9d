/*
 * Cached wrapper around one data source row. It is registered with CacheableObjectManager in a
 * static block, so lookups by id, number or connection can build it from the entity. Only the id
 * lookup throws when nothing is found; the number and connection lookups return the manager's
 * result as it is.
 */
package kd.isc.iscb.platform.core.cache.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.platform.core.cache.CacheableObjectFactory;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.mem.ObjectSizeIgnored;

/**
 * 缓存的数据源（isc_data_source）。
 */
public class DataSource implements ObjectSizeIgnored {

	private final DynamicObject cfg;

	private DataSource(DynamicObject cfg) {
		this.cfg = cfg;
	}

	public DynamicObject getConfig() {
		return cfg;
	}

	public String getNumber() {
		return cfg.getString("number");
	}

	/**
	 * 数据源所配置的系统连接的ID，没有配置时为0。
	 */
	public long getDbLink() {
		DynamicObject link = cfg.getDynamicObject("dblink");
		// A data source without a connection yields 0, so callers test for 0 rather than null.
		return link == null ? 0 : D.l(link.getPkValue());
	}

	public long getDbLinkId() {
		return getDbLink();
	}

	public static DataSource get(long id) {
		DataSource ds = CacheableObjectManager.get(DataSource.class, id);
		if (ds == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("数据源（ID=%s）不存在。", "DataSource_0",
					"isc-iscb-platform-core", new Object[0]), id));
		}
		return ds;
	}

	public static DataSource get(String number) {
		return CacheableObjectManager.getByNumber(DataSource.class, number);
	}

	public static DataSource getByDbLink(long dbLink) {
		return CacheableObjectManager.getByFilter(DataSource.class, new QFilter("dblink", "=", dbLink));
	}

	public static DataSource getOneByDbLink(long dbLink) {
		return CacheableObjectManager.getOneByFilter(DataSource.class, new QFilter("dblink", "=", dbLink));
	}

	static {
		// The static block runs when the class is initialised, which happens before any of these
		// static lookups runs. The factory is therefore always registered first.
		CacheableObjectManager.registerFactory(new CacheableObjectFactory<DataSource>() {
			@Override
			public String entityType() {
				return "isc_data_source";
			}

			@Override
			public DataSource create(DynamicObject cfg) {
				// A null row yields null rather than a wrapper around a missing row.
				return cfg == null ? null : new DataSource(cfg);
			}

			@Override
			public Class<DataSource> target() {
				return DataSource.class;
			}
		});
	}
}
