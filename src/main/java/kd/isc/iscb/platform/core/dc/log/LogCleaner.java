/*
 * Contract for per-table log cleaners: each deletes rows older than a retention period, in
 * batches, with a hook called before each batch.
 */
package kd.isc.iscb.platform.core.dc.log;

import java.util.List;

/**
 * 日志清理接口
 */
public interface LogCleaner {

    /**
     * 按照保留天数清理日志
     */
    int cleanTable(int keepDays, CleanStatus cleanStatus);

    String buildSelectSql(CleanStatus cleanStatus);

    List<String> getRelatedTables();

    String getEntityName();

    String getTableName();

    int getBatchSize();

    /**
     * 钩子方法，在删除本批日志前调用
     */
    void beforeClean(List<Object> ids);
}
