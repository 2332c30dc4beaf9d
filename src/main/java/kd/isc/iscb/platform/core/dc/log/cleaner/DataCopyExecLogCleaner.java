/*
 * Ties the t_isc_data_copy_exec_log table and its isc_data_copy_exec_log entity to a query that
 * ages rows by fcreated_time.
 */
package kd.isc.iscb.platform.core.dc.log.cleaner;

import kd.isc.iscb.platform.core.dc.log.CleanStatus;
import kd.isc.iscb.platform.core.dc.log.LogDataBaseCleaner;

/**
 * 数据复制执行日志
 */
public class DataCopyExecLogCleaner extends LogDataBaseCleaner{


    private static final String TABLE_NAME = "t_isc_data_copy_exec_log";
    private static final String ENTITY_NAME = "isc_data_copy_exec_log";

    @Override
    public String getEntityName() {
        return ENTITY_NAME;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Both branches repeat the table name held in TABLE_NAME, so renaming the table means changing
     * this SQL too. The non-ALL branch adds FSTATE = 'S' after the time bound, and at most
     * getBatchSize() ids come back.
     */
    @Override
    public String buildSelectSql(CleanStatus cleanStatus) {
        if (cleanStatus == CleanStatus.ALL){
            return "select top " + getBatchSize() + " fid from t_isc_data_copy_exec_log where fcreated_time < ?";
        }else {
            return "select top " + getBatchSize() + " fid from t_isc_data_copy_exec_log where fcreated_time < ? and "+
                "FSTATE = 'S';";
        }
    }
}
