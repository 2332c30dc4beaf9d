/*
 * Gives the LogDataBaseCleaner base the t_iscb_log_clean_log table and the isc_clear_log_record
 * entity.
 */
package kd.isc.iscb.platform.core.dc.log.cleaner;

import kd.isc.iscb.platform.core.dc.log.CleanStatus;
import kd.isc.iscb.platform.core.dc.log.LogDataBaseCleaner;

/**
 * 日志清理记录
 */
public class LogCleanRecordCleaner extends LogDataBaseCleaner{

    /**
     * Ignores cleanStatus and selects up to getBatchSize() ids by fstart_time alone, so rows are
     * removed by age whatever their state.
     */
    @Override
    public String buildSelectSql(CleanStatus cleanStatus) {
        return "select top " + getBatchSize() + " fid from t_iscb_log_clean_log where fstart_time < ?;" ;
    }

    @Override
    public String getEntityName() {
        return "isc_clear_log_record";
    }

    @Override
    public String getTableName() {
        return "t_iscb_log_clean_log";
    }
}
