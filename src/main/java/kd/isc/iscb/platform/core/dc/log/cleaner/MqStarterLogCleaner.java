/*
 * Gives the LogDataBaseCleaner base the t_isc_mq_starter_log table and the isc_mq_starter_log
 * entity.
 */
package kd.isc.iscb.platform.core.dc.log.cleaner;

import kd.isc.iscb.platform.core.dc.log.CleanStatus;
import kd.isc.iscb.platform.core.dc.log.LogDataBaseCleaner;

/**
 * MQ触发器日志表
 */
public class MqStarterLogCleaner extends LogDataBaseCleaner {

    private static final String TABLE_NAME = "t_isc_mq_starter_log";
    private static final String ENTITY_NAME = "isc_mq_starter_log";

    /**
     * Uses the same query for every cleanStatus: up to getBatchSize() ids with freceived_time
     * before the bound parameter, with no state filter.
     */
    @Override
    public String buildSelectSql(CleanStatus cleanStatus) {
        return "SELECT top "+ getBatchSize() +" fid FROM t_isc_mq_starter_log where freceived_time < ? ;";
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
