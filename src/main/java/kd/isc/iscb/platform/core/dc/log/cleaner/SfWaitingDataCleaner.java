/*
 * Gives the log-cleaning base the waiting-data table and entity, plus a query for a batch of ids
 * created before the bound time.
 */
package kd.isc.iscb.platform.core.dc.log.cleaner;

import kd.isc.iscb.platform.core.dc.log.CleanStatus;
import kd.isc.iscb.platform.core.dc.log.LogDataBaseCleaner;

/**
 * 清理等待数据
 */
public class SfWaitingDataCleaner extends LogDataBaseCleaner {

	private static final String TABLE_NAME = "t_isc_sf_waiting_data";
	private static final String ENTITY_NAME = "isc_sf_waiting_data";

	@Override
	public String buildSelectSql(CleanStatus cleanStatus) {
		// The clean status is not read here, so ALL and other statuses select alike.
		return "SELECT top " + getBatchSize() + " fid FROM t_isc_sf_waiting_data where fcreated_time < ?; ";
	}

	@Override
	public String getEntityName() {
		return ENTITY_NAME;
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}
}
