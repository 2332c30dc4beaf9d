/*
 * Gives the LogDataBaseCleaner base the t_isc_data_copy_execution table and two related tables
 * through getRelatedTables. Rows are aged by FMODIFYTIME, the time of last change, not by
 * creation.
 */
package kd.isc.iscb.platform.core.dc.log.cleaner;

import java.util.Arrays;
import java.util.List;

import kd.isc.iscb.platform.core.dc.log.CleanStatus;
import kd.isc.iscb.platform.core.dc.log.LogDataBaseCleaner;

/**
 * 数据复制执行记录
 */
public class DataCopyExecutionCleaner extends LogDataBaseCleaner {

    private static final String TABLE_NAME = "t_isc_data_copy_execution";
    private static final String ENTITY_NAME = "isc_data_copy_execution";

    /**
     * A fixed-size Arrays.asList list. Every call to getRelatedTables returns this one shared
     * instance.
     */
    private static  final List<String> RELATED_TABLES = Arrays.asList(
        "t_isc_dc_execution_params",
        "t_isc_data_copy_execution_l"
    );

    @Override
    public List<String> getRelatedTables() {
        return RELATED_TABLES;
    }

    /**
     * Returns up to getBatchSize() ids whose FMODIFYTIME is before the bound parameter, and
     * statuses other than ALL also need FSTATE = 'S'. With a batch size of 50, the narrowed form
     * reads "SELECT top 50 fid FROM t_isc_data_copy_execution where FMODIFYTIME < ? and FSTATE =
     * 'S';".
     */
    @Override
    public String buildSelectSql(CleanStatus cleanStatus) {
        if (cleanStatus == CleanStatus.ALL){
            return "SELECT top "+ getBatchSize() +" fid FROM t_isc_data_copy_execution where FMODIFYTIME < ? ";
        }else {
            return "SELECT top "+ getBatchSize() +" fid FROM t_isc_data_copy_execution where FMODIFYTIME < ? and "
                + "FSTATE = 'S';";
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
