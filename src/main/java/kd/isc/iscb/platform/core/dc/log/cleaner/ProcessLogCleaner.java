/*
 * Gives the log-cleaning base the process-log table and entity, plus a query for a batch of log
 * ids created before the bound time, limited by getBatchSize.
 */
package kd.isc.iscb.platform.core.dc.log.cleaner;

import kd.isc.iscb.platform.core.dc.log.CleanStatus;
import kd.isc.iscb.platform.core.dc.log.LogDataBaseCleaner;

/**
 * 清理流程日志
 */
public class ProcessLogCleaner extends LogDataBaseCleaner {

	private static final String TABLE_NAME = "t_isc_sf_proc_log";
	private static final String ENTITY_NAME = "isc_sf_proc_log";

	@Override
	public String buildSelectSql(CleanStatus cleanStatus) {
		// Only ALL selects every log type; other statuses select only rows whose FTYPE is INFO.
		if(cleanStatus == CleanStatus.ALL){
			return "select top " + getBatchSize() + " fid from t_isc_sf_proc_log where fcreated_time < ?;";
		}else{
			return "select top " + getBatchSize() + " fid from t_isc_sf_proc_log where fcreated_time < ? and FTYPE = 'INFO';";
		}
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
