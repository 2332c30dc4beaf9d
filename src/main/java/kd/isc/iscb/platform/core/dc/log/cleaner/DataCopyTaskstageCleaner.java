/*
 * Ties the t_isc_data_copy_taskstage table to its entity and one related table, and ages rows by
 * FMODIFYTIME.
 */
package kd.isc.iscb.platform.core.dc.log.cleaner;

import java.util.Collections;
import java.util.List;

import kd.isc.iscb.platform.core.dc.log.CleanStatus;
import kd.isc.iscb.platform.core.dc.log.LogDataBaseCleaner;

/**
 * 复制任务步骤
 */
public class DataCopyTaskstageCleaner extends LogDataBaseCleaner{

    private static final String TABLE_NAME = "t_isc_data_copy_taskstage";
    private static final String ENTITY_NAME = "isc_data_copy_taskstage";

    /**
     * Collections.singletonList gives an immutable one-element list, so callers cannot change the
     * related tables.
     */
    private static  final List<String> RELATED_TABLES =
        Collections.singletonList("t_isc_data_copy_taskstage_l");

    @Override
    public List<String> getRelatedTables() {
        return RELATED_TABLES;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String getEntityName() {
        return ENTITY_NAME;
    }

    /**
     * Returns up to getBatchSize() ids with FMODIFYTIME before the bound parameter. In the else
     * branch the empty literal and the single-space literal join into one space, giving
     * "FMODIFYTIME < ? and FSTATE ='S';".
     */
    @Override
    public String buildSelectSql(CleanStatus cleanStatus) {
        if (cleanStatus == CleanStatus.ALL){
            return "SELECT top "+ getBatchSize() +" fid FROM t_isc_data_copy_taskstage where FMODIFYTIME < ? ;";
        }else {
            return "SELECT top "+ getBatchSize() +" fid FROM t_isc_data_copy_taskstage where FMODIFYTIME < ?" + "" + " " + "and FSTATE ='S';";
        }
    }
}
