/*
 * Ties the t_iscb_mq_data_published table and its entity to a batch query that ages rows by
 * fpublished_time.
 */
package kd.isc.iscb.platform.core.dc.log.cleaner;

import kd.isc.iscb.platform.core.dc.log.CleanStatus;
import kd.isc.iscb.platform.core.dc.log.LogDataBaseCleaner;

/**
 * MQ发布数据
 */
public class MqDataPublishedCleaner extends LogDataBaseCleaner {

    private static final String TABLE_NAME = "t_iscb_mq_data_published";
    private static final String ENTITY_NAME = "isc_mq_data_published";

    /**
     * Returns up to getBatchSize() ids with fpublished_time before the bound parameter, and
     * statuses other than ALL append " and FSTATE = 'S';". With a batch size of 300, the ALL query
     * is "select top 300 fid from t_iscb_mq_data_published where fpublished_time < ?;".
     */
    @Override
    public String buildSelectSql(CleanStatus cleanStatus) {
        if (cleanStatus == CleanStatus.ALL){
            return "select top " + getBatchSize() + " fid from t_iscb_mq_data_published where fpublished_time < ?;";
        }else {
            return "select top " +getBatchSize() + " fid from t_iscb_mq_data_published where fpublished_time < ?" +
                " and FSTATE = 'S';";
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
