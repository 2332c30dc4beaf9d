/*
 * Gives the LogDataBaseCleaner base the t_isc_attach_log table, the isc_attachment_log entity and
 * a query that selects old rows by update time.
 */
package kd.isc.iscb.platform.core.dc.log.cleaner;

import kd.isc.iscb.platform.core.dc.log.CleanStatus;
import kd.isc.iscb.platform.core.dc.log.LogDataBaseCleaner;

/**
 * 附件API日志
 */
public class AttachLogCleaner extends LogDataBaseCleaner{

    /**
     * Ages rows by fupdated_time, not by creation, so a row updated recently stays even if it was
     * created long ago. Non-ALL statuses add FSTATE = 'S', and TOP caps the ids at getBatchSize().
     */
    @Override
    public String buildSelectSql(CleanStatus cleanStatus) {
        if (cleanStatus == CleanStatus.ALL){
            return "SELECT top "+ getBatchSize() +" fid FROM t_isc_attach_log where fupdated_time < ? ";
        }else {
            return "SELECT top "+ getBatchSize() +" fid FROM t_isc_attach_log where fupdated_time < ?  and " +  " FSTATE  = 'S';";
        }
    }

    @Override
    public String getEntityName() {
        return "isc_attachment_log";
    }

    @Override
    public String getTableName() {
        return "t_isc_attach_log";
    }
}
