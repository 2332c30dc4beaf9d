/*
 * Provides the shared batch-delete loop for database log tables. cleanTable opens an ISCB
 * connection and repeats batches. In each batch a subclass-supplied select yields fid values, and
 * beforeClean copies those rows to Elasticsearch or the log database when either is enabled. The
 * related tables and then the main table are deleted by fid, and the batch is committed.
 * Subclasses must supply buildSelectSql, getEntityName and getTableName, because these defaults
 * throw IscBizException.
 */
package kd.isc.iscb.platform.core.dc.log;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.db.tx.TX;
import kd.isc.iscb.platform.core.log.es.EsLogUtil;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.err.DatabaseError;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;

public class LogDataBaseCleaner implements LogCleaner {

    @Override
    public List<String> getRelatedTables() {
        return Collections.emptyList();
    }

    @Override
    public int getBatchSize() {
        return 500;
    }

    /**
     * Elasticsearch takes precedence; when neither target is enabled, rows are deleted without
     * being copied.
     */
    @Override
    public void beforeClean(List<Object> ids) {
        String entityName = getEntityName();
        if (EsLogUtil.isElasticEnabled()) {
            EsLogUtil.migrateDynamicObjToEs(entityName, ids);
        } else if (EsLogUtil.isLogDbEnabled()) {
            EsLogUtil.migrateDynamicObjToLogDb(entityName, ids);
        }
    }

    @Override
    public String buildSelectSql(CleanStatus cleanStatus) {
        throw new IscBizException("");
    }

    @Override
    public String getEntityName() {
        throw new IscBizException("");
    }

    @Override
    public String getTableName() {
        throw new IscBizException("");
    }

    @Override
    public int cleanTable(int keepDays, CleanStatus cleanStatus) {
        // The connection is closed in finally, whether the loop ends normally or throws.
        Connection cn = TX.__getConnection("ISCB", false);
        try {
            return loopDeleteLog(cn, keepDays, cleanStatus);
        } finally {
            DbUtil.close(cn);
        }
    }

    /**
     * 循环删除超过保存天数的历史数据
     */
    int loopDeleteLog(Connection cn, int keepDays, CleanStatus cleanStatus) {
        int sum = 0;
        long now = System.currentTimeMillis();
        // The cutoff is now minus keepDays days; keepDays 7 gives now minus 604,800,000 ms. The
        // multiplication is done in long, so large values do not overflow int. The select SQL must
        // take exactly this one timestamp parameter.
        Timestamp value = new Timestamp(now - keepDays * 86400000L);
        List<Object> values = Collections.<Object>singletonList(value);
        List<Integer> types = Collections.singletonList(Types.TIMESTAMP);
        int deleted;
        do {
            String sql = buildSelectSql(cleanStatus);
            deleted = batchDelete(cn, sql, values, types);
            sum += deleted;
        } while (deleted >= getBatchSize());
        return sum;
    }

    int batchDelete(Connection cn, String sql, List<Object> values, List<Integer> types) {
        ObjectReader<DataRow> reader = DbUtil.executeQuery(cn, sql, values, types);
        try {
            List<Object> ids = new ArrayList<>(getBatchSize());
            List<Integer> idTypes = new ArrayList<>(getBatchSize());
            StringBuilder whereSql = generateWhereSql(idTypes, reader, ids);
            if (ids.isEmpty()) {
                return 0;
            }
            // The copy happens before any delete, so the rows are still readable. Related tables
            // are cleared before the main table, and each batch is committed separately, so
            // earlier batches stay deleted if a later one fails.
            beforeClean(ids);
            deleteRelatedTables(cn, whereSql, ids, idTypes);
            String removeSql = generateRemoveSql(getTableName(), whereSql);
            int count = DbUtil.executeUpdate(cn, removeSql, ids, idTypes);
            commit(cn);
            return count;
        } finally {
            DbUtil.close(reader);
        }

    }

    private void deleteRelatedTables(Connection cn, StringBuilder whereSql, List<Object> ids, List<Integer> idTypes) {
        for (String tableName : getRelatedTables()) {
            String removeSql = generateRemoveSql(tableName, whereSql);
            DbUtil.executeUpdate(cn, removeSql, ids, idTypes);
        }
    }

    void commit(Connection cn) {
        try {
            if (cn != null && !cn.getAutoCommit()) {
                cn.commit();
            }
        } catch (SQLException e) {
            throw DatabaseError.TRANS_COMMIT_FAILURE.wrap(e);
        }
    }

    String generateRemoveSql(String tableName, StringBuilder whereSql) {
        StringBuilder sql = new StringBuilder();
        sql.append("DELETE FROM ").append(tableName).append(whereSql);
        return sql.toString();
    }

    /**
     * Fills ids and types in parallel, one BIGINT placeholder per row read; three rows give "
     * WHERE fid in(?,?,?)". With no rows it yields an empty in-list, which batchDelete never
     * executes.
     */
    StringBuilder generateWhereSql(List<Integer> types, ObjectReader<DataRow> reader, List<Object> ids) {
        StringBuilder where = new StringBuilder(" WHERE fid in(");
        for (DataRow row = reader.read(); row != null; row = reader.read()) {
            if (!ids.isEmpty()) {
                where.append(',');
            }
            ids.add(row.get("fid"));
            where.append('?');
            types.add(Types.BIGINT);
        }
        where.append(')');
        return where;
    }
}
