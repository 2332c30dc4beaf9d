/*
 * Ties the t_isc_operation_log table and the isc_operation_log entity to an age-only batch query.
 */
package kd.isc.iscb.platform.core.dc.log.cleaner;

import kd.isc.iscb.platform.core.dc.log.CleanStatus;
import kd.isc.iscb.platform.core.dc.log.LogDataBaseCleaner;

/**
 * 集成运营日志
 */
public class OperationLogCleaner extends LogDataBaseCleaner {
    private static final String TABLE_NAME = "t_isc_operation_log";
    private static final String ENTITY_NAME = "isc_operation_log";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String getEntityName() {
        return ENTITY_NAME;
    }

    /**
     * Ignores cleanStatus and always selects up to getBatchSize() ids by fcreated_time alone, so
     * rows go by age whatever their state.
     */
    @Override
    public String buildSelectSql(CleanStatus cleanStatus) {
        return "SELECT top "+ getBatchSize() +" fid FROM t_isc_operation_log where fcreated_time < ?; ";
    }
}
