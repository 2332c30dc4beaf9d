/*
 * Ties the t_iscb_biz_execution table to the entity name isc_mq_bill_data_task, which does not
 * match the table name, and selects rows by creation time.
 */
package kd.isc.iscb.platform.core.dc.log.cleaner;

import kd.isc.iscb.platform.core.dc.log.CleanStatus;
import kd.isc.iscb.platform.core.dc.log.LogDataBaseCleaner;

/**
 * 监听表
 */
public class BizExecutionCleaner extends LogDataBaseCleaner {

    /**
     * Selects up to getBatchSize() ids with fcreated_time before the bound parameter. Any status
     * other than ALL also adds FSTATE = 'S', which is appended with no trailing semicolon.
     */
    @Override
    public String buildSelectSql(CleanStatus cleanStatus) {
        if (cleanStatus == CleanStatus.ALL){
           return "select top " + getBatchSize() + " fid from t_iscb_biz_execution where fcreated_time < ?;" ;
        }else {
            return "select top " + getBatchSize() + " fid from t_iscb_biz_execution where fcreated_time < ? and FSTATE = 'S'";
        }
    }

    @Override
    public String getEntityName() {
        return "isc_mq_bill_data_task";
    }

    @Override
    public String getTableName() {
        return "t_iscb_biz_execution";
    }
}
