/*
 * Deletes aged log rows from the ISCB database in batches and keeps one row per run in
 * T_ISCB_LOG_CLEANUP_LOG. handleQuery and getAllCounts count matching rows for each LogEnum, using
 * the WHERE clause built by generateWhere and handleWhereState. handleDelete goes through each
 * LogEnum in turn. For each one, deleteLogs repeatedly selects up to NUMBER FIDs, and deleteSql
 * splits them into BATCH_SIZE chunks for executeBatchDeletion and deleteInBatch. Progress is
 * shared through the caller's IPageCache (one key per master table plus "totalNum") and through
 * the AtomicInteger counters. saveRecord and the updateRecord overloads keep the cleanup record in
 * step with the work done.
 */
package kd.isc.iscb.platform.core.log;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.form.IPageCache;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.err.DatabaseError;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * @Description 清理日志工具类
 */
public class ClearLogUtil {

    /**
     * FSTATE value written while a cleanup is in progress; it is also the state that the reset at
     * the start of handleDelete looks for.
     */
    private static final String STATE_RUNNING = "running";
    /**
     * Largest number of FIDs fetched by one SELECT TOP pass in deleteLogs.
     */
    private static final int NUMBER = 10000;
    /**
     * Length FREMARK is trimmed to; FREMARK_TAG always receives the full remark text.
     */
    private static final int MAXLENGTH = 50;
    /**
     * Number of FIDs bound into one DELETE ... IN (...) statement.
     */
    private static final int BATCH_SIZE = 500;

    /**
     *  查询返回的总数量
     * @param params 需要查询出的日志数量相关参数
     * @param range 日志保存期限
     * @param isAllState 是否包含全状态
     */
    public static void handleQuery(Map<String, LogEnum> params, List<Object> range, boolean isAllState, IPageCache pageCache, AtomicInteger index) {
        // Returns without touching the cache or the index when an input is missing.
        if (pageCache == null || params == null || params.size() <= 0 || range == null) {
            return;
        }
        // One range value gives an upper bound only (field <= ?); any other size gives a >= and <=
        // pair, as generateWhere builds it.
        boolean single = range.size() == 1;
        for (Map.Entry<String, LogEnum> entry : params.entrySet()) {
            // Checked once per log type, so a cancel stops the run between count queries.
            SignalManager.checkCancelSignal();
            long count = queryLogs(entry.getValue(), range, isAllState, single);
            // The count is stored under the master table name, which is the same key that
            // executeBatchDeletion later increments during deletion.
            pageCache.put(entry.getValue().getMasterTable(), D.s(count));
            // Here index counts finished log types, whereas during deletion it counts deleted
            // rows.
            index.incrementAndGet();
        }
    }

    /**
     * 删除日志并记录计数
     * @param index sql执行总数量
     * @param curCompleted 当前日志类型的删除进度
     * @param curTotal 当前日志类型的待删除总量
     */
    public static void handleDelete(Map<String, LogEnum> params, List<Object> range, boolean isAllState, IPageCache pageCache, AtomicInteger index, AtomicInteger curCompleted, AtomicInteger curTotal, AtomicReference<String> logType) {
        //初始化标识，防止前面任务出现异常，状态未正常记录
        updateRecord("aborted", ResManager.loadKDString("服务器异常，请重新清理。", "ClearLogUtil_0", "isc-iscb-platform-core"), STATE_RUNNING);
        // This check runs after the stale-record reset, so a call with missing inputs still marks
        // old running records as aborted but creates no new record.
        if (pageCache == null || params == null || params.size() <= 0 || range == null) {
            return;
        }
        boolean single = range.size() == 1;
        Timestamp startTime = new Timestamp(System.currentTimeMillis());
        StringBuilder remark = new StringBuilder();
        long totalNum = 0;
        // The record is inserted as running before any delete, so its id is available to every
        // later update, including the cancel and failure paths.
        long id = saveRecord(ResManager.loadKDString("清理日志正在进行中", "ClearLogUtil_1", "isc-iscb-platform-core"), range, startTime, totalNum);
        try {
            for (Map.Entry<String, LogEnum> entry : params.entrySet()) {
                // Resetting the cache total to the local total before each type lets
                // executeBatchDeletion add onto the rows deleted so far.
                pageCache.put("totalNum", D.s(totalNum)); // 避免删除某表日志时总数量不正确
                LogEnum logEnum = entry.getValue();
                logType.set(logEnum.getLogType());
                // curTotal is this type's count before deletion, narrowed to int by D.i;
                // curCompleted divided by curTotal gives the progress of the current type.
                curTotal.set(D.i(queryLogs(logEnum, range, isAllState, single)));
                int delNum = deleteLogs(logEnum, range, isAllState, single, pageCache, index, curCompleted);
                totalNum += delNum;
                // Example: deleting 120 rows of type A and then 30 of type B leaves the remark as
                // "A:120；B:30；".
                remark.append(entry.getValue().getLogType()).append(':').append(delNum).append('；');
                // Updating after each type means an interrupted run still leaves the counts
                // reached so far in the record.
                updateRecord(remark.toString(), STATE_RUNNING, totalNum, id);
                // Both counters are cleared so the next type's progress starts from zero.
                curCompleted.set(0);
                curTotal.set(0);
            }
        } catch (TaskCancelException e) {
            // On cancel, the remark is rebuilt from the cache counters, which include a partly
            // processed type, and the exception is rethrown unchanged.
            buildRemark(params, pageCache, "cancelled", StringUtil.toString(e), id);
            throw e;
        } catch (Exception e) {
            // Any other failure is recorded with state failed and wrapped in IscBizException.
            buildRemark(params, pageCache, "failed", StringUtil.toString(e), id);
            throw new IscBizException(e);
        }
        // Reached only when every type finished; this marks the record complete and sets the final
        // end time.
        updateRecord(remark.toString(), "complete", totalNum, id);
    }

    /**
     * 查询相关日志数量
     * @param logEnum 日志类型枚举
     * @param range 日志保存期限
     * @param isAllState 是否包含全状态
     * @return 日志数量
     */
    private static long queryLogs(LogEnum logEnum, List<Object> range, boolean isAllState, boolean single) {
        if (logEnum == null || range == null) {
            return 0;
        }
        long count = 0;
        Connection cn = TX.getConnection("ISCB", true);
        // The placeholders from generateWhere must match what changeRange and getTypes(single)
        // supply: one bound value when single, two otherwise.
        String sql = "SELECT COUNT(*) FROM " + logEnum.getMasterTable() + generateWhere(logEnum, single, isAllState);
        try {
            count = DbUtil.executeCount(cn, sql, logEnum.changeRange(range), logEnum.getTypes(single));
        } catch (Exception e) {
            // Any query failure is wrapped in IscBizException; the connection is still closed in
            // finally.
            throw new IscBizException(e);
        } finally {
            DbUtil.close(cn, false);
        }
        return count;
    }

    /**
     * 分批查询并删除相关日志
     * @param logEnum 日志类型枚举
     * @param range 日志保存期限
     * @param isAllState 是否包含全状态
     * @return 删除数量
     */
    private static int deleteLogs(LogEnum logEnum, List<Object> range, boolean isAllState, boolean single, IPageCache pageCache, AtomicInteger index, AtomicInteger curCompleted) {
        if (logEnum == null || range == null) {
            return 0;
        }
        int delNum = 0;
        // Two connections are used: cn reads FIDs while deleteCn runs and commits the deletes, so
        // each batch commits on its own. Both are closed by try-with-resources.
        try(Connection cn = TX.__getAloneConnection("ISCB", false, logEnum.getMasterTable()); Connection deleteCn = TX.__getAloneConnection("ISCB", false, null)){
            // There is no ORDER BY; each pass simply takes up to NUMBER matching FIDs.
            String sqlTop = "SELECT TOP "+NUMBER+" FID FROM " + logEnum.getMasterTable() + generateWhere(logEnum, single, isAllState);
            // The loop stops only when a pass deletes nothing, and it relies on deleted rows no
            // longer matching the WHERE clause. Example: 25000 matching master rows with no slave
            // or getMlTable table give passes of 10000, 10000 and 5000, then 0.
            while (true) {
                ObjectReader<DataRow> reader = DbUtil.executeQuery(cn, sqlTop, logEnum.changeRange(range), logEnum.getTypes(single));
                try {
                    int num = deleteSql(deleteCn, reader, logEnum, pageCache, index, curCompleted);
                    if (num == 0) {
                        break;
                    }
                    delNum += num;
                } finally {
                    // The reader is closed after every pass, even when deletion throws.
                    DbUtil.close(reader);
                }
            }
        } catch (TaskCancelException e) {
            // Cancellation passes through unwrapped so handleDelete can tell it apart from other
            // failures and record it as cancelled.
            throw e;
        } catch (Exception e) {
            throw new IscBizException(String.format(ResManager.loadKDString("清理日志时发生异常", "ClearLogUtil_2", "isc-iscb-platform-core", e)), e);
        }
        return delNum;
    }

    /**
     * 从数组中读取fid值，循环执行sql
     * @param cn 数据库连接
     * @param logEnum 日志类型枚举
     * @return 删除数量
     */
    private static int deleteSql(Connection cn, ObjectReader<DataRow> reader, LogEnum logEnum, IPageCache pageCache, AtomicInteger index, AtomicInteger curCompleted) {
        // An empty master table name returns 0, which also ends the deleteLogs loop at once.
        if (StringUtil.isEmpty(logEnum.getMasterTable())) {
            return 0;
        }
        List<Object> fidsToDelete = new ArrayList<>();
        int num = 0;
        int fidColumnType = 0;
        // 读取所有的fid值到一个列表中
        for (DataRow row = reader.read(); row != null; row = reader.read()) {
            // Checked for every row, so a cancel can land mid-pass after earlier batches have
            // already been committed.
            SignalManager.checkCancelSignal();
            fidsToDelete.add(D.l(row.get("fid")));
            //取fid在表结构中的sqlType
            fidColumnType = row.getSchema().getField("fid").getSqlType();
            // 每凑够BATCH_SIZE个fid，执行一次合并删除操作
            if (fidsToDelete.size() >= BATCH_SIZE) {
                // Example: a pass of 1234 FIDs is deleted as batches of 500 and 500 here, then 234
                // after the loop.
                num += executeBatchDeletion(cn, logEnum, fidsToDelete, pageCache, index, fidColumnType, curCompleted);
                fidsToDelete.clear();
            }
        }
        // 循环结束后，处理列表中剩余的fid
        if (!fidsToDelete.isEmpty()) {
            // All values in a batch are bound with the SQL type of the last row read.
            num += executeBatchDeletion(cn, logEnum, fidsToDelete, pageCache, index, fidColumnType, curCompleted);
        }
        return num;
    }

    /**
     * 执行合并删除操作
     * @param cn 数据库连接
     * @param logEnum 日志类型枚举
     * @param fidsToDelete 待删除的fid列表
     * @return 删除数量
     */
    private static int executeBatchDeletion(Connection cn, LogEnum logEnum, List<Object> fidsToDelete, IPageCache pageCache, AtomicInteger index, int fidColumnType, AtomicInteger curCompleted) {
        // The slave and getMlTable tables are cleared before the master table, each by its own
        // committed statement, so master rows are removed last.
        int batchNum = 0;
        if (!StringUtil.isEmpty(logEnum.getSlaveTable())) {
            batchNum += deleteInBatch(cn, logEnum.getSlaveTable(), "fid", fidsToDelete, index, fidColumnType, curCompleted);
        }
        if (!StringUtil.isEmpty(logEnum.getMlTable())) {
            batchNum += deleteInBatch(cn, logEnum.getMlTable(), "fid", fidsToDelete, index, fidColumnType, curCompleted);
        }
        batchNum += deleteInBatch(cn, logEnum.getMasterTable(), "fid", fidsToDelete, index, fidColumnType, curCompleted);
        // 实时将数量写入缓存
        long master = D.l(pageCache.get(logEnum.getMasterTable()));
        master += fidsToDelete.size();
        pageCache.put(logEnum.getMasterTable(), D.s(master));
        long totalNum = D.l(pageCache.get("totalNum"));
        totalNum += batchNum;
        pageCache.put("totalNum", D.s(totalNum));
        return batchNum;
    }

    /**
     * 以批量形式删除数据（通用核心方法）
     * @param cn 数据库连接
     * @param table 操作表名
     * @param field 条件字段名
     * @param values 待删除的值列表
     * @return 影响行数
     */
    private static int deleteInBatch(Connection cn, String table, String field, List<Object> values, AtomicInteger index, int fidColumnType, AtomicInteger curCompleted) {
        if (StringUtil.isEmpty(table)) {
            return 0;
        }
        StringBuilder sql = new StringBuilder();
        // genBatchDelSql appends the statement to sql and returns one type per value.
        List<Integer> types = genBatchDelSql(table, field, values, fidColumnType, sql);
        // The statement runs on deleteCn. It is committed below only when auto-commit is off, so
        // each statement is its own unit of work.
        int rowsAffected = DbUtil.executeUpdate(cn, sql.toString(), values, types);
        try {
            if (!cn.getAutoCommit()) {
                cn.commit();
            }
            // The progress counters advance only after the commit succeeds.
            index.addAndGet(rowsAffected);
            curCompleted.addAndGet(rowsAffected);
            return rowsAffected;
        } catch (SQLException e) {
            // A commit failure is rethrown as DatabaseError.TRANS_COMMIT_FAILURE and leaves the
            // counters unchanged.
            throw DatabaseError.TRANS_COMMIT_FAILURE.wrap(e);
        }
    }

    /**
     * 配置SQL删除语句
     * @return 参数类型列表
     */
    private static List<Integer> genBatchDelSql(String table, String field, List<Object> values, int fidColumnType, StringBuilder sql) {
        // Every placeholder gets the same SQL type. Collections.nCopies returns an immutable list.
        List<Integer> types = Collections.nCopies(values.size(), fidColumnType);
        // Table and field are concatenated into the SQL text; only the values are bound. Example:
        // three values give "DELETE FROM T WHERE fid IN (?,?,?)".
        sql.append("DELETE FROM ").append(table).append(" WHERE ").append(field).append(" IN (");
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                sql.append(",");
            }
            sql.append("?");
        }
        sql.append(")");
        return types;
    }

    /**
     * 获取条件
     * @param logEnum 日志类型枚举
     * @param single 范围是否只有一个值
     * @param isAllState  是否包含全状态
     * @return 条件语句
     */
    private static String generateWhere(LogEnum logEnum, boolean single, boolean isAllState) {
        StringBuilder sql = new StringBuilder();
        // Example: a single value gives " WHERE (F <= ?)", otherwise " WHERE (F >= ? AND F <= ?)",
        // with any state filter from handleWhereState appended.
        if (single) {
            sql.append(" WHERE (").append(logEnum.getField()).append(" <= ?)");
        } else {
            sql.append(" WHERE (").append(logEnum.getField()).append(" >= ? AND ").append(logEnum.getField()).append(" <= ?)");
        }
        handleWhereState(sql, logEnum, isAllState);
        return sql.toString();
    }

    /**
     * 处理状态条件
     * @param sql 字符串
     * @param logEnum 日志类型
     * @param isAllState  是否包含全状态
     */
    private static void handleWhereState(StringBuilder sql, LogEnum logEnum, boolean isAllState) {
        // With isAllState, only finished states are matched, and only for the three named master
        // tables; any other table gets no state filter.
        if (isAllState) {
            if ("T_ISC_JOB_INST".equals(logEnum.getMasterTable())) {
                sql.append(" AND (FSTATE = 'FAILED' or FSTATE = 'COMPLETE')");
            } else if ("T_ISC_SF_PROC_INST".equals(logEnum.getMasterTable())) {
                sql.append(" AND (FSTATE = 'Failed' or FSTATE = 'Complete')");
            } else if ("T_DBC_TABLE_COPY_LOG".equals(logEnum.getMasterTable())) {
                sql.append(" AND (FSTATE = 'FAILED' or FSTATE = 'SUCCESS' or FSTATE = 'ABORTED')");
            }
        } else if (!StringUtil.isEmpty(logEnum.getField0())) {
            // Without isAllState and with getField0 set, only the table's success value is
            // matched, and tables not named here match 'S'.
            if ("T_ISC_SF_PROC_LOG".equals(logEnum.getMasterTable())) {
                sql.append(" AND (").append(logEnum.getField0()).append(" = ").append("'INFO')");
            } else if ("T_ISC_JOB_INST".equals(logEnum.getMasterTable())) {
                sql.append(" AND (").append(logEnum.getField0()).append(" = ").append("'COMPLETE')");
            } else if ("T_ISC_SF_PROC_INST".equals(logEnum.getMasterTable())) {
                sql.append(" AND (").append(logEnum.getField0()).append(" = ").append("'Complete')");
            } else if ("T_ISCB_BILL_LOG_RELATION".equals(logEnum.getMasterTable())) {
                sql.append(" AND (").append(logEnum.getField0()).append(" = ").append("'9')");
            } else if ("T_DBC_TABLE_COPY_LOG".equals(logEnum.getMasterTable())) {
                sql.append(" AND (").append(logEnum.getField0()).append(" = ").append("'SUCCESS')");
            } else {
                sql.append(" AND (").append(logEnum.getField0()).append(" = ").append("'S')");
            }
        }
    }

    /**
     * 查询最近一次日志清理记录
     * @return 清理记录内容
     */
    public static DataRow getRecord() {
        Connection cn = TX.getConnection("ISCB", true);
        // 只返回一条
        String sql = "SELECT FSTART_TIME,FOPERATOR_ID FROM T_ISCB_LOG_CLEANUP_LOG WHERE FSTART_TIME=(SELECT MAX(FSTART_TIME) FROM T_ISCB_LOG_CLEANUP_LOG)";
        DataRow dataRow = null;
        try {
            // Returns the start time and operator of the most recent run, as given by executeRow.
            dataRow = DbUtil.executeRow(cn, sql);
        } catch (Exception e) {
            throw new IscBizException(e);
        } finally {
            DbUtil.close(cn, false);
        }
        return dataRow;
    }

    /**
     * 保存日志清理记录
     * @return FID
     */
    private static long saveRecord(String remark, List<Object> range, Timestamp startTime, Long totalCount) {
        if (range == null || remark == null) {
            // Returns 0 without inserting anything.
            return 0;
        }
        Connection cn = TX.getConnection("ISCB", false);
        long operatorId = UserServiceHelper.getCurrentUserId();
        long id = DB.genLongId("T_ISCB_LOG_CLEANUP_LOG");
        String rangeTime = range.toString();
        String serverId = NetUtil.getServerId();
        String insert = "INSERT INTO T_ISCB_LOG_CLEANUP_LOG (FID,FSTART_TIME,FEND_TIME,FOPERATOR_ID,FLOG_TIME_RANGE,FSTATE,FREMARK,FREMARK_TAG,FTOTAL_COUNT,FSERVER_ID) VALUES (?,?,?,?,?,?,?,?,?,?)";
        // The range is stored as its toString text, and the end time stays null until updateRecord
        // sets it.
        List<Object> values = Arrays.asList(id, startTime, null, operatorId, rangeTime, STATE_RUNNING, StringUtil.trim(remark, MAXLENGTH), remark, totalCount, serverId);
        List<Integer> types = Arrays.asList(Types.BIGINT, Types.TIMESTAMP, Types.TIMESTAMP, Types.BIGINT, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.BIGINT, Types.VARCHAR);
        try {
            DbUtil.executeUpdate(cn, insert, values, types);
        } finally {
            DbUtil.close(cn, true);
        }
        return id;
    }

    /**
     * 更新日志清理记录
     */
    private static void updateRecord(String remark, String state, Long totalCount, long id) {
        // A null remark skips the update entirely.
        if (remark == null) {
            return;
        }
        Connection cn = TX.getConnection("ISCB", false);
        // The end time is refreshed on every update, so a running record shows the time of its
        // latest progress write.
        Timestamp endTime = new Timestamp(System.currentTimeMillis());
        String sql = "UPDATE T_ISCB_LOG_CLEANUP_LOG SET FEND_TIME=?, FSTATE=?, FREMARK=?, FREMARK_TAG=?, FTOTAL_COUNT=? WHERE FID=?";
        List<Object> values = Arrays.asList(endTime, state, StringUtil.trim(remark, MAXLENGTH), remark, totalCount, id);
        List<Integer> types = Arrays.asList(Types.TIMESTAMP, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.BIGINT, Types.BIGINT);
        try {
            DbUtil.executeUpdate(cn, sql, values, types);
        } finally {
            DbUtil.close(cn, true);
        }
    }

    /**
     * 更新所有处于指定状态的记录，而不仅仅一条
     * @param remark 备注
     */
    private static void updateRecord(String state, String remark, String condition) {
        // Changes every row in the condition state. handleDelete passes "aborted" and
        // STATE_RUNNING so records left running by an interrupted run are closed; no end time is
        // set here.
        Connection cn = TX.getConnection("ISCB", false);
        String sql = "UPDATE T_ISCB_LOG_CLEANUP_LOG SET FSTATE=?, FREMARK=?, FREMARK_TAG=? WHERE FSTATE=?";
        List<Object> values = Arrays.asList(state, StringUtil.trim(remark, MAXLENGTH), remark, condition);
        List<Integer> types = Arrays.asList(Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR);
        try {
            DbUtil.executeUpdate(cn, sql, values, types);
        } finally {
            DbUtil.close(cn, true);
        }
    }

    /**
     * 获取所有相关日志数量的总数
     * @param params 需要查询出的日志数量相关参数
     * @param range 日志保存期限
     * @param isAllState 是否包含全状态
     * @return long 日志数量总数
     */
    public static long getAllCounts(Map<String, LogEnum> params, List<Object> range, boolean isAllState) {
        // Sums the same per-type counts as handleQuery, but without the page cache or cancel
        // checks.
        long counts = 0L;
        if (params == null || params.size() <= 0 || range == null) {
            return counts;
        }
        boolean single = range.size() == 1;
        for (Map.Entry<String, LogEnum> entry : params.entrySet()) {
            counts += queryLogs(entry.getValue(), range, isAllState, single);
        }
        return counts;
    }

    /**
     * 因清理终止而创建备注并更新记录
     * @param e 异常信息
     */
    private static void buildRemark(Map<String, LogEnum> params, IPageCache pageCache, String state, String errorText, long id) {
        StringBuilder remark = new StringBuilder();
        for (Map.Entry<String, LogEnum> entry : params.entrySet()) {
            LogEnum logEnum = entry.getValue();
            // The per-type value is whatever handleQuery or executeBatchDeletion last left in the
            // cache under the master table name.
            remark.append(logEnum.getLogType()).append(':').append(D.l(pageCache.get(logEnum.getMasterTable()))).append('；');
        }
        remark.append(errorText);
        // The total comes from the cache rather than handleDelete's local sum, so a partly deleted
        // type is included.
        updateRecord(remark.toString(), state, D.l(pageCache.get("totalNum")), id);
    }

}
