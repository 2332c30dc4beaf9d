/*
 * Wraps an integration-object metadata record, reads its type and table name, and resolves a Table
 * for it through the subclass connection and ConnectionManager.getTable. The Table is built at
 * most once per instance by double-checked locking: getTable reads the volatile field without a
 * lock and enters the synchronized initTable only while it is still null.
 */
package kd.isc.iscb.platform.core.dc.meta;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public abstract class AbstractDataRepository {

	private DynamicObject meta;
	/**
	 * Volatile, so a Table published by initTable is seen fully by threads that read it without
	 * the lock.
	 */
	private volatile Table table;

	protected AbstractDataRepository(DynamicObject meta) {
		this.meta = meta;
	}

	protected abstract ConnectionWrapper getConnection();

	public final DynamicObject getMeta() {
		return meta;
	}

	public final boolean isTable() {
		return meta.get("type").equals("TABLE");
	}

	public final Table getTable() {
		Table table = this.table;
		if (table == null) {
			table = initTable();
		}
		return table;
	}

	private synchronized Table initTable() {
		Table table = this.table;
		// Checked again under the lock, because another thread may have set it between getTable's
		// read and this call.
		if (table == null) {
			if (!isTable()) {
				throw new IscBizException(
						String.format(ResManager.loadKDString("集成对象（%s）不是数据表。", "AbstractDataRepository_2",
								"isc-iscb-platform-core", new Object[0]), meta.getString("number")));
			}
			String tableName = getTableName();
			ConnectionWrapper cn = getConnection();
			this.table = table = ConnectionManager.getTable(cn, tableName);
		}
		return table;
	}

	public final String getTableName() {
		return D.s(meta.get("table_name"));
	}

	public final boolean isView() {
		return meta.get("type").equals("VIEW");
	}

	public final boolean isEntity() {
		return meta.get("type").equals("ENTITY");
	}

	public final boolean isQuery() {
		return meta.get("type").equals("QUERY");
	}

	public final boolean isService() {
		return meta.get("type").equals("SERVICE");
	}

	public final boolean isStruct() {
		return meta.get("type").equals("STRUCT");
	}

	public final String getPrimaryKey() {
		return MetaUtil.getPrimaryKey(meta);
	}

}
