/*
 * Gives the LogDataBaseCleaner base the t_iscb_biz_trace_tree table and the isc_biz_trace entity.
 */
package kd.isc.iscb.platform.core.dc.log.cleaner;

import kd.isc.iscb.platform.core.dc.log.CleanStatus;
import kd.isc.iscb.platform.core.dc.log.LogDataBaseCleaner;

/**
 * 业务跟踪日志
 */
public class BizTraceTreeCleaner extends LogDataBaseCleaner{

    /**
     * Ages rows by fstart_time, so a trace counts as old by when it began. Any status but ALL also
     * needs FSTATE = 'S', and TOP limits the result to getBatchSize() ids.
     */
    @Override
    public String buildSelectSql(CleanStatus cleanStatus) {
        if (cleanStatus == CleanStatus.ALL){
            return "SELECT top "+ getBatchSize() +" fid FROM t_iscb_biz_trace_tree where fstart_time < ?; ";
        }else {
            return "SELECT top "+ getBatchSize() +" fid FROM t_iscb_biz_trace_tree where fstart_time < ? and FSTATE =" + "'S'";
        }
    }

    @Override
    public String getEntityName() {
        return "isc_biz_trace";
    }

    @Override
    public String getTableName() {
        return "t_iscb_biz_trace_tree";
    }
}
