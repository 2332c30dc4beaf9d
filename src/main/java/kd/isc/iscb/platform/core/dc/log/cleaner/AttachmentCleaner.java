/*
 * Ties the t_isc_attachment table and the isc_attachment entity to a batch query that selects
 * attachment rows by creation time.
 */
package kd.isc.iscb.platform.core.dc.log.cleaner;

import kd.isc.iscb.platform.core.dc.log.CleanStatus;
import kd.isc.iscb.platform.core.dc.log.LogDataBaseCleaner;

/**
 * 附件数据
 */
public class AttachmentCleaner extends LogDataBaseCleaner{
    @Override
    public String getEntityName() {
        return "isc_attachment";
    }

    @Override
    public String getTableName() {
        return "t_isc_attachment";
    }

    /**
     * Returns up to getBatchSize() fid values with FCREATED_TIME before the bound parameter. The
     * else branch takes every status except ALL and narrows the rows to FSTATE = 'S'. With a batch
     * size of 200, the query starts "select top 200 fid".
     */
    @Override
    public String buildSelectSql(CleanStatus cleanStatus) {
        if (cleanStatus == CleanStatus.ALL){
            return  "select top " + getBatchSize() + " fid from t_isc_attachment where FCREATED_TIME < ? ;";
        }else {
            return  "select top " + getBatchSize() + " fid from t_isc_attachment where FCREATED_TIME < ? and " +
                    "FSTATE = 'S';";
        }
    }
}
