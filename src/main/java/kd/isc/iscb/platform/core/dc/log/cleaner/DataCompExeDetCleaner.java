/*
 * Gives the LogDataBaseCleaner base the t_isc_data_comp_exe_det table and its entity, with no
 * related tables declared.
 */
package kd.isc.iscb.platform.core.dc.log.cleaner;

import kd.isc.iscb.platform.core.dc.log.CleanStatus;
import kd.isc.iscb.platform.core.dc.log.LogDataBaseCleaner;

/**
 * 对账执行明细
 */
public class DataCompExeDetCleaner extends LogDataBaseCleaner{

    private static final String TABLE_NAME = "t_isc_data_comp_exe_det";
    private static final String ENTITY_NAME = "isc_data_comp_exe_det";

    /**
     * The narrowed form filters on fstatus = 'S', not fstate. Both forms cap the result at
     * getBatchSize() ids with fcreatetime before the bound parameter. For a batch size of 100, the
     * ALL query begins "SELECT top 100 fid FROM t_isc_data_comp_exe_det".
     */
    @Override
    public String buildSelectSql(CleanStatus cleanStatus) {
        if (cleanStatus == CleanStatus.ALL){
            return "SELECT top "+ getBatchSize() +" fid FROM t_isc_data_comp_exe_det where fcreatetime < ? ;";
        }else {
            return "SELECT top "+ getBatchSize() +" fid FROM t_isc_data_comp_exe_det where fcreatetime < ?" + " and "
                    +
                    "fstatus = 'S';";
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
