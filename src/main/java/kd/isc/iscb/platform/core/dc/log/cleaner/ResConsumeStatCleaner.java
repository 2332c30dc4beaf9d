/*
 * Gives the log-cleaning base the resource-consumption statistics table and entity, plus a batched
 * id query on frecord_time before the bound value.
 */
package kd.isc.iscb.platform.core.dc.log.cleaner;

import kd.isc.iscb.platform.core.dc.log.CleanStatus;
import kd.isc.iscb.platform.core.dc.log.LogDataBaseCleaner;

/**
 * 清理集成应用资源消耗统计数据
 */
public class ResConsumeStatCleaner extends LogDataBaseCleaner {

	private static final String TABLE_NAME = "t_isc_res_consume_stat";
	private static final String ENTITY_NAME = "isc_res_consume_stat";

	@Override
	public String buildSelectSql(CleanStatus cleanStatus) {
		// The status argument is not read, so every status selects the same rows.
		return "SELECT top " + getBatchSize() + " fid FROM t_isc_res_consume_stat where frecord_time < ?; ";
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
