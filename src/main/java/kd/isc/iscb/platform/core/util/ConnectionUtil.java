/*
 * Opens database connections and resolves data sources for integration tables, trigger chains and
 * metadata schemas. Every path ends either in TX.__getAloneConnection or
 * ConnectionManager.getConnection with an id read from a loaded record.
 */
package kd.isc.iscb.platform.core.util;

import java.sql.Connection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.dt.D;

public class ConnectionUtil {
	public static Connection getTableConnection(String table_name) {
		// A table name may carry a route key after '@'. For "T_X@ABC", the table is "T_X" and the
		// key is "ABC". Without '@', T_DS_ tables go to EIP and all others go to ISCB.
		int i = table_name.indexOf('@');
		if (i < 0) {
			if (table_name.startsWith("T_DS_")) {
				return TX.__getAloneConnection("EIP", false, table_name);
			} else {
				return TX.__getAloneConnection("ISCB", false, table_name);
			}
		} else {
			String dbKey = table_name.substring(i + 1);
			String realTable = table_name.substring(0, i);
			// A T_DS_ table explicitly tagged @ISCB is still routed to EIP.
			if (table_name.startsWith("T_DS_") && table_name.endsWith("@ISCB")) {
				return TX.__getAloneConnection("EIP", false, realTable);
			}
			return TX.__getAloneConnection(dbKey, false, realTable);
		}
	}

	public static DynamicObject getDataSourceByTrigger(long triggerId) {
		// Follows the trigger to its data copy, then to that copy's data source. Each load reads
		// only the one field needed for the next step.
		DynamicObject trigger = BusinessDataServiceHelper.loadSingle(triggerId, "isc_data_copy_trigger",
				"data_copy");
		DynamicObject schema = BusinessDataServiceHelper.loadSingle(trigger.getLong("data_copy_id"),
				"isc_data_copy", "data_source");
		return BusinessDataServiceHelper.loadSingle(schema.getLong("data_source_id"),
				"isc_data_source", "dblink");
	}

	public static ConnectionWrapper getConnectionByTrigger(long triggerId) {
		DynamicObject dataSource = getDataSourceByTrigger(triggerId);
		return ConnectionManager.getConnection(D.l(dataSource.getString("dblink_id")));
	}

	public static ConnectionWrapper getConnectionByMeta(DynamicObject meta){
		if(meta == null || !meta.getDynamicObjectType().getName().equals("isc_metadata_schema")){
			throw new IllegalArgumentException(ResManager.loadKDString("参数不正确。", "ConnectionUtil_0",
					"isc-iscb-platform-core"));
		}
		// group_id on the schema holds the id of its isc_data_source record.
		long dataSourceId = meta.getLong("group_id");
		DynamicObject dataSource = BusinessDataServiceHelper.loadSingle(dataSourceId,
				"isc_data_source");
		return ConnectionManager.getConnection(D.l(dataSource.getString("dblink_id")));
	}
}
