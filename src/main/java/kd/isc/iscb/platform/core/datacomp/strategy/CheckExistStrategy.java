/*
 * Reports source rows whose candidate key has no match in the target. init opens the source reader
 * with the prepared filter, records the total, and fixes the batch size. execute then reads source
 * rows and maps each to its target judge-field values. It checks them one at a time or in buffered
 * batches, then flushes any remainder after the loop, and dispose closes the source reader. Keys
 * found in the target count as successes, missing ones are logged with ResultType.exist and
 * counted as not existing, and repeated keys within a batch are logged as duplicates.
 */
package kd.isc.iscb.platform.core.datacomp.strategy;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.datacomp.DataCompInput;
import kd.isc.iscb.platform.core.datacomp.DataCompRunner;
import kd.isc.iscb.platform.core.datacomp.param.Counter;
import kd.isc.iscb.platform.core.datacomp.util.CompUtil;
import kd.isc.iscb.platform.core.datacomp.util.ResultType;
import kd.isc.iscb.platform.core.vc.ValueConversionException;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Pair;

/**
 * 仅检查源单有某条数据，而目标不存在的情况。
 *
 */
public class CheckExistStrategy implements CompStrategy {

    /**
     * Opened in init and closed only in dispose. Target readers are opened and closed per query.
     */
    private ObjectReader<Map<String, Object>> srcReader = null;
    private DataCompInput input;
    /**
     * Replaced in init, and also decides whether multi-field keys go through the batched or
     * single-row path.
     */
    private int batchSize = 1;

    @Override
    public void init(DataCompInput input) {
        this.input = input;
        this.srcReader = input.getSrcReader(input.getParam().prepareFilter(), input.getParam().getSourceJudgeFields());
        getCounter().setTotal_count(srcReader.getTotalCount());
        int paramSize = input.getParam().getBatchSize();
        initBatchParam(paramSize);
    }

    /**
     * True for zero or one judge field, in which case the batch path filters and matches on the
     * first field alone.
     */
    private boolean isSingleCandidateKey() {
        return input.getParam().getJudgeFields().size() <= 1;
    }

    /**
     * Examples: param 0 with one judge field gives 199, and param 0 with two fields gives 1
     * (row-by-row queries). Param 500 gives 199 and param 50 gives 50. The effective size is
     * written back through setRealBatchSize.
     */
    private void initBatchParam(int paramSize) {
        if (paramSize <= 0) {
            this.batchSize = isSingleCandidateKey() ? 199 : 1;
        } else {
            this.batchSize = Math.min(paramSize, 199); // 批次大小不超过199
        }
        input.getParam().setRealBatchSize(this.batchSize);
    }

    @Override
    public void execute(DataCompRunner runner) {
        List<Pair<Map<String, Object>, Map<String, Object>>> buffer = new LinkedList<>();
        List<String> tarCandidateKey = input.getParam().getJudgeFields();
        // readSource returning null ends the loop.
        for (Map<String, Object> src = readSource(); src != null; src = readSource()) {
            try {
                runner.checkCancelSignal();
                executeComp(buffer, tarCandidateKey, src);
            } catch (Throwable e) {
                getCounter().incFailedCount(1);
                CompUtil.saveCompLog(input, src, null, null, ResultType.exist, e);
                if (!(e.getCause() instanceof ValueConversionException)) {
                    throw D.e(e);
                }
            }
        }
        // Flushes the final partial batch, which never reached batchSize inside the loop.
        if (!buffer.isEmpty()) {
            if (isSingleCandidateKey()) {
                batchDataComp(buffer, tarCandidateKey);
            } else {
                multiKeysBatchDataComp(buffer); // 多字段加和为候选键时，不允许一个候选键对应多条数据。即，候选键的组合值是唯一值。
            }
        }
    }

    private void executeComp(List<Pair<Map<String, Object>, Map<String, Object>>> buffer, List<String> tarCandidateKey, Map<String, Object> src) throws TaskCancelException {
        // Ignored rows are neither buffered nor counted.
        if (CompUtil.isIgnored(src)) {
            return;
        }
        // Gives the target-side key values that the filters and key matching use.
        Map<String, Object> tmpTar = input.getMapping().translateJudgeFieldsOnly(src);
        if (isSingleCandidateKey()) { //为单个候选键
            buffer.add(new Pair<>(src, tmpTar));
            if (buffer.size() == batchSize) {
                batchDataComp(buffer, tarCandidateKey);
            }
        } else if (batchSize > 1) {
            multiKeysBatchDataComp(buffer, src, tmpTar); // 多字段组合为候选键时，批量查询。
        } else {
            singleDataComp(src, tmpTar, tarCandidateKey); // 多字段组合为候选键时，单条查询。
        }
    }

    /**
     * Buffers the pair and queries only when the buffer reaches exactly batchSize.
     */
    private void multiKeysBatchDataComp(List<Pair<Map<String, Object>, Map<String, Object>>> buffer, Map<String, Object> src, Map<String, Object> tmpTar) {
        buffer.add(new Pair<>(src, tmpTar));
        if (buffer.size() == batchSize) {
            multiKeysBatchDataComp(buffer);
        }
    }

    /**
     * Builds one filter from every buffered key combination and reads the target with it. Success
     * grows by the number of target rows returned, not by source rows. On failure the whole
     * remaining buffer is logged, the error rethrown, and the reader is closed either way.
     */
    private void multiKeysBatchDataComp(List<Pair<Map<String, Object>, Map<String, Object>>> buffer) {
        ObjectReader<Map<String, Object>> tarReader = null;
        int count = 0;
        try {
            List<String> tarCandidateKey = input.getParam().getJudgeFields();
            List<Map<String, Object>> filterMap = CompUtil.batchFilter(buffer, tarCandidateKey);
            tarReader = input.getTarReader(filterMap, tarCandidateKey);
            count = tarReader.getTotalCount();
            if (count != buffer.size()) { // 源单数据行和目标单数据行数不等时，则对其进行对比。否则，表示源单数据在目标上都有，一起通过。
                multiKeysCompData(buffer, tarReader, tarCandidateKey);
            } else {
                buffer.clear();
            }
            getCounter().incSuccessCount(count);
        } catch (Throwable e) {
            getCounter().incFailedCount(count);
            CompUtil.saveCompLogs(input, buffer, null, ResultType.exist, e);
            throw D.e(e);
        } finally {
            DbUtil.close(tarReader);
        }
    }

    /**
     * Drains the buffer into maps keyed by the combined key string, then removes every key the
     * target returns. Whatever remains had no target row.
     */
    private void multiKeysCompData(List<Pair<Map<String, Object>, Map<String, Object>>> buffer, ObjectReader<Map<String, Object>> tarReader, List<String> tarCandidateKey) {
        Iterator<Pair<Map<String, Object>, Map<String, Object>>> it = buffer.iterator();
        Map<Object, Map<String, Object>> srcMap = new HashMap<>(buffer.size());
        Map<Object, Map<String, Object>> expMap = new HashMap<>(buffer.size());
        while (it.hasNext()) {
            Pair<Map<String, Object>, Map<String, Object>> pair = it.next();
            Map<String, Object> tmpTar = pair.getB();
            Object key = genKeyFromSingleData(tmpTar, tarCandidateKey); //候选键
            if (srcMap.containsKey(key)) {//源单中可能存在重复数据行。此时，不予以处理。
                IscBizException err = new IscBizException(String.format(ResManager.loadKDString("候选键（%s）在源单中可能存在重复数据行。",
                    "CheckExistStrategy_5", "isc-iscb-platform-core"), key));
                // The empty stack trace leaves only the message in the log entry.
                err.setStackTrace(new StackTraceElement[0]);
                CompUtil.saveCompLog(input, pair.getA(), null, null, null, err);
                getCounter().incDuplicateCount(1);
            } else {
                srcMap.put(D.s(key), pair.getA());
                expMap.put(D.s(key), tmpTar);
            }
            // Removing each pair empties the shared buffer for the next batch.
            it.remove();
        }
        Map<String, Object> tar = input.readTarget(tarReader);
        while (tar != null) {
            Object key = genKeyFromSingleData(tar, tarCandidateKey);
            srcMap.remove(D.s(key));
            expMap.remove(D.s(key));
            tar = input.readTarget(tarReader);
        }
        if (!srcMap.isEmpty()) {
            CompUtil.saveCompLogs(input, srcMap, expMap, ResultType.exist, null);
            getCounter().incNotExistCount(srcMap.size());
        }
    }

    /**
     * Concatenates D.s of each key field in order with no separator. For example, values "AB" and
     * 12 give "AB12".
     */
    private String genKeyFromSingleData(Map<String, Object> data, List<String> tarCandidateKey) {
        StringBuilder sb = new StringBuilder();
        for (String k : tarCandidateKey) {
            sb.append(D.s(data.get(k)));
        }
        return sb.toString();
    }

    /**
     * Queries the target with this row's key values only. Zero rows means the source row is
     * reported as missing, with tmpTar as the expected values.
     */
    private void singleDataComp(Map<String, Object> src, Map<String, Object> tmpTar, List<String> tarCandidateKey) {
        ObjectReader<Map<String, Object>> tarReader = null;
        int count = 0;
        try {
            List<Map<String, Object>> filter = CompUtil.assignTarCandidateKey(tmpTar, tarCandidateKey);
            tarReader = input.getTarReader(filter, tarCandidateKey);
            count = tarReader.getTotalCount();
            if (count < 1) {
                getCounter().incNotExistCount(1);
                CompUtil.saveCompLog(input, src, null, tmpTar, ResultType.exist, null);
            }
            getCounter().incSuccessCount(count);
        } catch (Throwable e) {
            getCounter().incFailedCount(count);
            CompUtil.saveCompLog(input, src, null, tmpTar, ResultType.exist, e);
            throw D.e(e);
        } finally {
            DbUtil.close(tarReader);
        }
    }

    /**
     * Filters on the first judge field only, using every buffered row's value.
     */
    private void batchDataComp(List<Pair<Map<String, Object>, Map<String, Object>>> buffer, List<String> tarCandidateKey) {
        ObjectReader<Map<String, Object>> tarReader = null;
        int count = 0;
        try {
            String tarCandidateKey1 = tarCandidateKey.get(0);
            List<Map<String, Object>> filterMap = CompUtil.batchFilter(buffer, tarCandidateKey1);
            tarReader = input.getTarReader(filterMap, tarCandidateKey);
            count = tarReader.getTotalCount();
            // A single key may match several target rows, so equal row counts prove nothing and
            // every batch is compared key by key.
            compData(buffer, tarReader, tarCandidateKey1);
            getCounter().incSuccessCount(count);
        } catch (Throwable e) {
            getCounter().incFailedCount(count);
            CompUtil.saveCompLogs(input, buffer, null, ResultType.exist, e);
            throw D.e(e);
        } finally {
            DbUtil.close(tarReader);
        }
    }

    /**
     * Same draining scheme as multiKeysCompData, but keyed by D.s of the single field value.
     */
    private void compData(List<Pair<Map<String, Object>, Map<String, Object>>> buffer, ObjectReader<Map<String, Object>> tarReader, String tarCandidateKey) {
        Iterator<Pair<Map<String, Object>, Map<String, Object>>> it = buffer.iterator();
        Map<Object, Map<String, Object>> srcMap = new HashMap<>(buffer.size());
        Map<Object, Map<String, Object>> expMap = new HashMap<>(buffer.size());
        while (it.hasNext()) {
            Pair<Map<String, Object>, Map<String, Object>> pair = it.next();
            Map<String, Object> tmpTar = pair.getB();
            Object key = tmpTar.get(tarCandidateKey);//候选键
            if (srcMap.containsKey(D.s(key))) {//源单中可能存在重复数据行。此时，不予以处理。
                IscBizException err = new IscBizException(String.format(ResManager.loadKDString("候选键（%s）在源单中可能存在重复数据行。",
                    "CheckExistStrategy_5", "isc-iscb-platform-core"), key));
                err.setStackTrace(new StackTraceElement[0]);
                CompUtil.saveCompLog(input, pair.getA(), null, null, null, err);
                getCounter().incDuplicateCount(1);
            } else {
                // Throwing here leaves the current and later pairs in the buffer, so
                // batchDataComp's handler logs exactly those.
                if (!isSupportedKeyType(key)) {
                    throw new IscBizException(String.format(ResManager.loadKDString("源单的候选键（%1$s）的数据类型(%2$s)在数据对比中不支持。",
                        "CheckExistStrategy_6", "isc-iscb-platform-core"), key, key.getClass().getName()));
                }
                srcMap.put(D.s(key), pair.getA());
                expMap.put(D.s(key), tmpTar);
            }
            it.remove();
        }
        Map<String, Object> tar = input.readTarget(tarReader);
        while (tar != null) {
            Object key = tar.get(tarCandidateKey);
            srcMap.remove(D.s(key));
            expMap.remove(D.s(key));
            tar = input.readTarget(tarReader);
        }
        if (!srcMap.isEmpty()) {
            CompUtil.saveCompLogs(input, srcMap, expMap, ResultType.exist, null);
            getCounter().incNotExistCount(srcMap.size());
        }
    }

    /**
     * Accepts String, Long, BigInteger, Integer, Short, Byte and zero-scale BigDecimal. For
     * example, BigDecimal 10 passes, but 10.5 or 10.0 (scale 1), a Double, or null is rejected.
     */
    private boolean isSupportedKeyType(Object key) {
        return !(!(key instanceof String || key instanceof Long || key instanceof BigInteger || key instanceof Integer
                || key instanceof Short || key instanceof Byte)
                && !(key instanceof BigDecimal && ((BigDecimal) key).scale() == 0));
    }

    /**
     * Shared with the param, so every count here lands in the run's counter.
     */
    private Counter getCounter() {
        return input.getParam().getCounter();
    }

    private Map<String, Object> readSource() {
        return input.readSource(srcReader);
    }

    /**
     * Only the source reader needs closing, because each compare method closes its own target
     * reader in finally.
     */
    @Override
    public void dispose() {
        DbUtil.close(srcReader);
    }
}
