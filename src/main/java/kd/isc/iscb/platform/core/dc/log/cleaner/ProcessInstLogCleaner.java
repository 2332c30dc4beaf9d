/*
 * Gives the log-cleaning base the process-instance table and entity, plus a query that picks a
 * batch of old instance ids sized by the tenant property isc_proc_delete_size.
 */
package kd.isc.iscb.platform.core.dc.log.cleaner;

import kd.isc.iscb.platform.core.dc.log.CleanStatus;
import kd.isc.iscb.platform.core.dc.log.LogDataBaseCleaner;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.dt.D;

/**
 * 清理流程实例
 */
public class ProcessInstLogCleaner extends LogDataBaseCleaner {

	private static final String TABLE_NAME = "t_isc_sf_proc_inst";
	private static final String ENTITY_NAME = "isc_sf_proc_inst";

	@Override
	public String buildSelectSql(CleanStatus cleanStatus) {
		// ALL picks every finished state, while other statuses pick only Complete rows; both
		// require fmodified_time before the bound value.
		if (cleanStatus == CleanStatus.ALL) {
			return "SELECT top " + getBatchSize()
					+ " fid FROM t_isc_sf_proc_inst WHERE fstate in ('Failed','Complete','Terminated','Ignored') and fmodified_time < ? ";
		} else {
			return "SELECT top " + getBatchSize() + " fid FROM t_isc_sf_proc_inst  WHERE fstate = 'Complete' and fmodified_time < ? ";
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

	@Override
	public int getBatchSize() {
		// A value converting to 0 becomes 100, and max with 1 lifts negatives to 1: -5 gives 1,
		// while 250 stays 250.
		int delete_size = D.i(ContextUtil.getTenantProperty("isc_proc_delete_size"));
		delete_size = delete_size == 0 ? 100 : delete_size;
		delete_size = Math.max(delete_size, 1);
		return delete_size;
	}
}
