package kd.isc.iscb.platform.core.api;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.cache.data.DataSource;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 集成对象API。
 */
public class IntegrateObjectApiDispatcher {

	/**
	 * Opens the connection of the integration object's data source (group_id); the caller
	 * closes it.
	 */
	public static ConnectionWrapper createConnection(DynamicObject metaSchema) {
		DataSource ds = DataSource.get(D.l(metaSchema.get("group_id")));
		if (ds == null || ds.getDbLink() == 0) {
			throw new IscBizException(String.format(ResManager.loadKDString("集成对象【%s】的数据源不存在或未设置连接。",
					"IntegrateObjectApiDispatcher_0", "isc-iscb-platform-core", new Object[0]), metaSchema.getString("number")));
		}
		return ConnectionManager.getConnection(ds.getDbLink());
	}
}
