/*
 * Gives the LogDataBaseCleaner base the t_isc_data_comp_exe table and, through getRelatedTables,
 * also two related tables. The constants keep the table and entity names in one place.
 * buildSelectSql still writes the table name out literally, so a rename must touch both.
 */
package kd.isc.iscb.platform.core.dc.log.cleaner;

import java.util.Arrays;
import java.util.List;

import kd.isc.iscb.platform.core.dc.log.CleanStatus;
import kd.isc.iscb.platform.core.dc.log.LogDataBaseCleaner;

/**
 * 对账执行
 */
public class DataCompExeCleaner extends LogDataBaseCleaner{

    private static final String TABLE_NAME = "t_isc_data_comp_exe";
    private static final String ENTITY_NAME = "isc_data_comp_exe";

    /**
     * A fixed-size Arrays.asList list, and the same instance goes to every caller. Callers cannot
     * add or remove entries, but setting one would change it for all callers.
     */
    private static  final List<String> RELATED_TABLES = Arrays.asList(
        "t_isc_data_exe_params",
        "t_isc_data_comp_filter_1"
    );

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public List<String> getRelatedTables() {
        return RELATED_TABLES;
    }

    @Override
    public String getEntityName() {
        return ENTITY_NAME;
    }

    /**
     * Selects up to getBatchSize() ids whose fcreatetime is before the bound parameter. The
     * non-ALL form also requires fstate = 'S'; its empty literal adds nothing to the SQL.
     */
    @Override
    public String buildSelectSql(CleanStatus cleanStatus) {
        if (cleanStatus == CleanStatus.ALL){
           return "SELECT top "+ getBatchSize() +" fid FROM t_isc_data_comp_exe where fcreatetime < ? ;";
        }else {
            return "SELECT top "+ getBatchSize() +" fid FROM t_isc_data_comp_exe where fcreatetime < ?" + "" + " and " +
                "fstate = 'S' ;";
        }
    }
}
