/*
 * Gives the log-cleaning base the table-copy log table and its entity, a batched id query on
 * fcreatetime, and one related item table, t_dbc_tc_log_items, returned through getRelatedTables.
 */
package kd.isc.iscb.platform.core.dc.log.cleaner;

import java.util.Collections;
import java.util.List;

import kd.isc.iscb.platform.core.dc.log.CleanStatus;
import kd.isc.iscb.platform.core.dc.log.LogDataBaseCleaner;

/**
 * 清理同步历史-数据表同步记录
 */
public class TableCopyLogCleaner extends LogDataBaseCleaner {

	private static final String TABLE_NAME = "t_dbc_table_copy_log";
	private static final String ENTITY_NAME = "dbc_table_copy_log";
	/**
	 * A fixed one-element list; Collections.singletonList makes it unmodifiable, so callers cannot
	 * change it.
	 */
	private static final List<String> RELATED_TABLES = Collections.singletonList("t_dbc_tc_log_items");

	@Override
	public List<String> getRelatedTables() {
		return RELATED_TABLES;
	}

	@Override
	public String buildSelectSql(CleanStatus cleanStatus) {
		// ALL selects rows in any state, while other statuses select only SUCCESS rows.
		if (cleanStatus == CleanStatus.ALL) {
			return "SELECT top " + getBatchSize() + " fid FROM t_dbc_table_copy_log where fcreatetime < ?; ";
		} else {
			return "SELECT top " + getBatchSize() + " fid FROM t_dbc_table_copy_log where fcreatetime < ? and FSTATE ='SUCCESS'; ";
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
