/*
 * Supplies the table name, entity name and batch id query that the LogDataBaseCleaner base works
 * with for t_iscb_apic_log.
 */
package kd.isc.iscb.platform.core.dc.log.cleaner;

import kd.isc.iscb.platform.core.dc.log.CleanStatus;
import kd.isc.iscb.platform.core.dc.log.LogDataBaseCleaner;

/**
 * 增量接口日志
 */
public class ApicLogCleaner extends LogDataBaseCleaner{

    /**
     * Returns at most getBatchSize() ids whose fend_time is before the one ? parameter. Any status
     * other than ALL also needs fstate = 'S'. With a batch size of 500, the ALL form reads "SELECT
     * top 500 fid FROM t_iscb_apic_log where fend_time < ?; ".
     */
    @Override
    public String buildSelectSql(CleanStatus cleanStatus) {
        if (cleanStatus == CleanStatus.ALL){
            return  "SELECT top "+ getBatchSize() +" fid FROM t_iscb_apic_log where fend_time < ?; ";
        }else {
            return "SELECT top "+ getBatchSize() +" fid FROM t_iscb_apic_log where fend_time < ?  and " +  " fstate = 'S';";
        }
    }

    @Override
    public String getTableName() {
        return  "t_iscb_apic_log";
    }

    @Override
    public String getEntityName() {
        return "isc_apic_log";
    }
}
