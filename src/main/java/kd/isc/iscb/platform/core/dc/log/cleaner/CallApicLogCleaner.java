/*
 * Ties the t_isc_call_api_log table and its isc_call_api_log entity to a query that selects rows
 * by end time.
 */
package kd.isc.iscb.platform.core.dc.log.cleaner;

import kd.isc.iscb.platform.core.dc.log.CleanStatus;
import kd.isc.iscb.platform.core.dc.log.LogDataBaseCleaner;

/**
 * 接口日志
 */
public class CallApicLogCleaner extends LogDataBaseCleaner{

    /**
     * Picks up to getBatchSize() ids with fend_time before the bound parameter. The narrowed form
     * appends " and fstate = 'S'; ", so both forms keep the single ? as their only parameter.
     */
    @Override
    public String buildSelectSql(CleanStatus cleanStatus) {
        if (cleanStatus == CleanStatus.ALL){
            return "SELECT top "+ getBatchSize() +" fid FROM t_isc_call_api_log where fend_time < ? ";
        }else {
            return "SELECT top "+ getBatchSize() +" fid FROM t_isc_call_api_log where fend_time < ?" + " and fstate = 'S'; ";
        }
    }

    @Override
    public String getEntityName() {
        return "isc_call_api_log";
    }

    @Override
    public String getTableName() {
        return "t_isc_call_api_log";
    }
}
