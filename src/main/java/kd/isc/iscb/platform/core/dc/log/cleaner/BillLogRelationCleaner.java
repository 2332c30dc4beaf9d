/*
 * Gives the LogDataBaseCleaner base the t_iscb_bill_log_relation table and a query that ages its
 * rows by the ftime column.
 */
package kd.isc.iscb.platform.core.dc.log.cleaner;

import kd.isc.iscb.platform.core.dc.log.CleanStatus;
import kd.isc.iscb.platform.core.dc.log.LogDataBaseCleaner;

/**
 * 单据操作日志
 */
public class BillLogRelationCleaner extends LogDataBaseCleaner{

    /**
     * Unlike the other cleaners here, the narrowed form filters fstatus = '9' rather than a state
     * of 'S'. The empty string literals add nothing to the SQL. At most getBatchSize() ids come
     * back per call.
     */
    @Override
    public String buildSelectSql(CleanStatus cleanStatus) {
        if (cleanStatus == CleanStatus.ALL){
            return "select top " + getBatchSize() +" fid  from t_iscb_bill_log_relation where ftime < ?;";
        }else {
            return "select top " + getBatchSize() +" fid  from " + "t_iscb_bill_log_relation where ftime < ? and " +
                    "" + "fstatus  = '9';";
        }
    }

    @Override
    public String getEntityName() {
        return "isc_bill_log_relation";
    }

    @Override
    public String getTableName() {
        return  "t_iscb_bill_log_relation";
    }
}
