/*
 * Gives the LogDataBaseCleaner base the t_iscb_data_ts_log table and its isc_data_ts_log entity.
 */
package kd.isc.iscb.platform.core.dc.log.cleaner;

import kd.isc.iscb.platform.core.dc.log.CleanStatus;
import kd.isc.iscb.platform.core.dc.log.LogDataBaseCleaner;

/**
 * 定时获取数据日志
 */
public class DataTsLogCleaner extends LogDataBaseCleaner{

    private static final String TABLE_NAME = "t_iscb_data_ts_log";
    private static final String ENTITY_NAME = "isc_data_ts_log";
    public static final String TIME = "time";

    /**
     * Ignores cleanStatus: ALL and every other status get the same query. It selects up to
     * getBatchSize() ids with ftime before the bound parameter and has no state filter.
     */
    @Override
    public String buildSelectSql(CleanStatus cleanStatus) {
        return "select top " + getBatchSize() +" fid from t_iscb_data_ts_log where ftime < ?;";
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
