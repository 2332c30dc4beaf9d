/*
 * Compares mapped source records with target records found by candidate key and counts how many
 * target rows a timestamp expression says need no update. init opens the source reader, compiles
 * the expression and fixes the batch size. execute then maps each source row into an expected
 * target row. With one key, rows are buffered and matched in batches on that field. With several
 * keys, rows are either batched on a concatenated key or looked up one at a time. The outcome of
 * each row goes to the shared Counter and the comparison log.
 */
package kd.isc.iscb.platform.core.datacomp.strategy;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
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
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.script.Script;

public class CheckUpdateStrategy implements CompStrategy {
	private ObjectReader<Map<String, Object>> srcReader = null;
	private DataCompInput input;
	private Script script;
	/**
	 * Target field names used both to map source rows and to read target rows.
	 */
	private List<String> tarList;
	/**
	 * Candidate key fields used to match source rows to target rows; a size of 0 or 1 counts as
	 * single-key.
	 */
	private List<String> tarCandidateKey;
	/**
	 * Placeholder until init replaces it through initBatchParam.
	 */
	private int batchSize = 1;
	
	@Override
	public void init(DataCompInput input) {
		// The source reader must be open before its total count is copied into the counter, so
		// this order matters.
		this.input = input;
		tarList = input.getParam().getTarFieldsForUpdate();
		srcReader = input.getSrcReader(input.getParam().prepareFilter(), input.getParam().getSrcFieldsForUpdate());
		getCounter().setTotal_count(srcReader.getTotalCount());
		script = Script.compile(input.getParam().getTsExpress());
        tarCandidateKey = input.getParam().getJudgeFields();
        int paramSize = input.getParam().getBatchSize();
        initBatchParam(paramSize);
	}

	private boolean isSingleCandidateKey() {
		return tarCandidateKey.size() <= 1;
	}

	/**
	 * Batch size is capped at 199, and the value actually used is written back to the parameters.
	 * For example, 500 becomes 199, and 0 with two keys becomes 1, which sends every multi-key row
	 * through singleDataComp.
	 */
	private void initBatchParam(int paramSize) {
		if (paramSize <= 0) {
			batchSize = isSingleCandidateKey() ? 199 : 1;
		} else{  
			batchSize = Math.min(paramSize,199);
		}
		input.getParam().setRealBatchSize(batchSize);
	}

	private Counter getCounter(){
		return input.getParam().getCounter();
	}
	
	@Override
	public void execute(DataCompRunner runner) {

		List<Pair<Map<String, Object>, Map<String, Object>>> buffer = new LinkedList<>();
		Map<String, Object> src = readSource();
		
		// The loop reads rows until the source returns null. Rows in the buffer that do not fill a
		// whole batch are flushed after the loop.
		while (src != null) {
			try{
				runner.checkCancelSignal();
				if (!CompUtil.isIgnored(src)) {
					doComp(buffer, src);
				}
			} catch (Throwable e) {
				getCounter().incFailedCount(1);
				CompUtil.saveCompLog(input, src, null, null, ResultType.update, e);
                if(!(e.getCause() instanceof ValueConversionException)){
                    throw D.e(e);
                }
			}
			src = readSource();
		}
		if (!buffer.isEmpty()) {
			
			if (isSingleCandidateKey()) {
				batchDataComp(buffer);
			} else{
				multiKeysBatchDataComp(buffer);
			}
			
		}
	}

	/**
	 * Builds the expected target row from only the target fields. It then buffers the row or
	 * compares it at once, depending on the key count and the batch size.
	 */
	private Map<String, Object> doComp(List<Pair<Map<String, Object>, Map<String, Object>>> buffer,
			Map<String, Object> src) {

		Map<String, Object> tmpTar = input.getMapping().translateByAppointedField(src , tarList);
		
		if (isSingleCandidateKey()) {
			buffer.add(new Pair<>(src, tmpTar));
			// A full buffer is flushed right away, so it never grows past batchSize.
			if (buffer.size() == batchSize) {
				batchDataComp(buffer);
			}
		} else{
			
			if (batchSize > 1) {
				multiKeysBatchDataComp(buffer,src,tmpTar);
	        } 
	        else {
	        	singleDataComp(src,tmpTar);
			}
			
		}
		return tmpTar;
	}

	private void multiKeysBatchDataComp(List<Pair<Map<String, Object>, Map<String, Object>>> buffer,
			Map<String, Object> src, Map<String, Object> tmpTar) {
		buffer.add(new Pair<>(src, tmpTar));
		if (buffer.size() == batchSize) {
			multiKeysBatchDataComp(buffer);
		}
	}

	/**
	 * Builds one target query from the key values of every buffered row. The success count grows
	 * by the number of target rows returned, not by the number of source rows. If the query fails
	 * before the count is known, count is still 0, so the failed count does not change.
	 */
	private void multiKeysBatchDataComp(List<Pair<Map<String, Object>, Map<String, Object>>> buffer) {
		ObjectReader<Map<String, Object>> tarReader = null;

		int count = 0;
		try {
			List<Map<String, Object>> filterMap = CompUtil.batchFilter(buffer, tarCandidateKey);
			
			tarReader = input.getTarReader(filterMap, tarList);
			count = tarReader.getTotalCount();
			
			multiKeysCompData(buffer, tarReader, tarCandidateKey);

			getCounter().incSuccessCount(count);
		} catch (Throwable e) {
			getCounter().incFailedCount(count);
			// Logs whatever is still in the buffer. multiKeysCompData empties it as it goes, so a
			// failure during grouping logs only the rows not yet grouped.
			CompUtil.saveCompLogs(input, buffer, null, ResultType.update, e);
			throw D.e(e);
		} finally {
			DbUtil.close(tarReader);
		}
	}

	/**
	 * Source and expected rows are kept in maps keyed by the concatenated candidate-key value.
	 * Each target row removes its match. Rows left over at the end had no target.
	 */
	private void multiKeysCompData(List<Pair<Map<String, Object>, Map<String, Object>>> buffer,
			ObjectReader<Map<String, Object>> tarReader, List<String> tarCandidateKey) {
		Map<Object, Map<String, Object>> srcMap = new HashMap<>(buffer.size());
        Map<Object, Map<String, Object>> expMap = new HashMap<>(buffer.size());
        //源单数据先按候选键分组
        Iterator<Pair<Map<String, Object>, Map<String, Object>>> it = buffer.iterator();
        while (it.hasNext()) {
            Pair<Map<String, Object>, Map<String, Object>> pair = it.next();
            Map<String, Object> src = pair.getA();
            Map<String, Object> tmpTar = pair.getB();
            Object e = genKeyFromSingleData(tmpTar,tarCandidateKey);
            // Only the first source row for a key is kept. Later rows with the same key are logged
            // and counted as duplicates and are not compared.
            if(srcMap.containsKey(e)){
				IscBizException err = new IscBizException(String
						.format(ResManager.loadKDString("源单中可能存在重复数据行，候选键数据是：（%s）",
						        "CheckUpdateStrategy_10",
						        "isc-iscb-platform-core",
						        new Object[0]), Json.toString(tmpTar)));
                err.setStackTrace(new StackTraceElement[0]);
                CompUtil.saveCompLog(input, src, null, null, null, err);
                getCounter().incDuplicateCount(1);
            }else {
                srcMap.put(e, src);
                expMap.put(e,tmpTar);
            }
            // Removing the entry here leaves the buffer empty for the next batch.
            it.remove();
        }

        // 读取目标单数据
        Map<String, Object> tar = input.readTarget(tarReader);

        while (tar != null) {
			Object key = genKeyFromSingleData(tar,tarCandidateKey);
            Map<String, Object> tempSrc = srcMap.remove(key);
            Map<String, Object> expectMap = expMap.remove(key);
            // A target row that matches nothing was either already matched by an earlier target
            // row with the same key, or has no source row in this batch.
            if(tempSrc != null){
                // 判断是否需要执行更新
                compUpdate(tempSrc, tar, expectMap);
            }else {
				IscBizException e = new IscBizException(String
						.format(ResManager.loadKDString("目标单中可能存在重复数据行，数据是：（%s）。",
						        "CheckUpdateStrategy_11",
						        "isc-iscb-platform-core",
						        new Object[0]), Json.toString(tar)));
                e.setStackTrace(new StackTraceElement[0]);
                CompUtil.saveCompLog(input, null, tar, null, null, e);
            }

			tar = input.readTarget(tarReader);
		}

		// 不存在目标中的源单数据记录详细结果
		if (!srcMap.isEmpty()) {
			// Source rows without a target are logged under ResultType.exist and counted as not
			// existing.
			CompUtil.saveCompLogs(input, srcMap, expMap, ResultType.exist, null);
			getCounter().incNotExistCount(srcMap.size());
		}
	}

    /**
     * Joins the string form of each key value in list order with no separator. For example, keys
     * [a, b] with values "A" and "7" give "A7".
     */
    private String genKeyFromSingleData(Map<String, Object> data, List<String> tarCandidateKey) {
		StringBuilder sb = new StringBuilder();
		for (String k : tarCandidateKey) {
			sb.append(D.s(data.get(k)));
		}
		return sb.toString();
    }
	
	
	/**
	 * Used when there are several keys and the batch size is 1. Only the first target row returned
	 * is compared, but the success count grows by every row the query returned.
	 */
	private void singleDataComp(Map<String, Object> src, Map<String, Object> tmpTar) {
		ObjectReader<Map<String, Object>> tarReader = null;
		int count = 0;
		try {
			List<Map<String, Object>> filter = CompUtil.assignTarCandidateKey(tmpTar, tarCandidateKey);
			tarReader = input.getTarReader(filter, tarList);
			count = tarReader.getTotalCount();

			// When no target row is found, the row counts as not existing and is logged with its
			// expected row; no comparison runs.
			if (count < 1) {
				getCounter().incNotExistCount(1);
				CompUtil.saveCompLog(input, src, null, tmpTar, ResultType.exist, null);
			} else {
				Map<String, Object> target = input.readTarget(tarReader);
				compUpdate(src, target, tmpTar);
			}
			getCounter().incSuccessCount(count);
		} catch (Throwable e) {
			getCounter().incFailedCount(count);
			CompUtil.saveCompLog(input, src, null, tmpTar, ResultType.update, e);
			throw D.e(e);
		} finally {
			DbUtil.close(tarReader);
		}
	}

	/**
	 * The expression sees the source row as "src" and the target row as "tar". It must return a
	 * Boolean. False means the target needs no update, and that is logged and counted; true
	 * records nothing here.
	 */
	private void compUpdate(Map<String, Object> src, Map<String, Object> target, Map<String, Object> expTar) {
		
		Pair<String, String> srcTsField = input.getParam().getSrcTsField();
		if (srcTsField != null) { 
			// When the timestamp type contains "date", the field is converted with D.t in the src
			// map itself, so later logging sees the converted value.
			if (getTsType(srcTsField).contains("date")) {
				String tsField = getTsField(srcTsField);
				Object o = src.get(tsField);
				src.put(tsField, D.t(o));
			}
		}
		
		Pair<String,String> tarTsField = input.getParam().getTarTsField();
		if (tarTsField != null) {
			if (getTsType(tarTsField).contains("date")) {
				String tsField = getTsField(tarTsField);
				Object o = target.get(tsField);
				target.put(tsField, D.t(o));
			}
		}
		
		// 比较时间戳表达式
		Map<String, Object> ctx = new LinkedHashMap<>(3);
		ctx.put("src", src);
		ctx.put("tar", target);

		try {
			Object eval = script.eval(ctx);
			if (eval instanceof Boolean) {
				if (!D.x(eval)) {
					CompUtil.saveCompLog(input, src, target, expTar, ResultType.update, null);
					getCounter().incNotUpdateCount(1);
				}
			} else {
				throw new UnsupportedOperationException(ResManager.loadKDString("不支持的表达式",
						        "CheckUpdateStrategy_0",
						        "isc-iscb-platform-core",
						        new Object[0]));
			}
		} catch (Exception e) {
			throw new IscBizException(String
					.format(ResManager.loadKDString("表达式执行过程发生错误,表达式为：%s",
					        "CheckUpdateStrategy_6",
					        "isc-iscb-platform-core",
					        new Object[0]),
							input.getParam().getTsExpress())
					+ "\n"
					+ String.format(ResManager.loadKDString("数据为：%s",
					        "CheckUpdateStrategy_7",
					        "isc-iscb-platform-core",
					        new Object[0]), ctx),
					e);
		}
	}
	

	/**
	 * The pair holds the field name first and its type second.
	 */
	private String getTsField(Pair<String, String> tsField) {
		return tsField.getA();
	}

	private String getTsType(Pair<String ,String> tsField) {
		return tsField.getB();
	}
	
	/**
	 * Single-key counterpart of multiKeysBatchDataComp. It filters and matches on the first
	 * candidate key only, and counts in the same way.
	 */
	private void batchDataComp(List<Pair<Map<String, Object>, Map<String, Object>>> buffer) {
		
		ObjectReader<Map<String, Object>> tarReader = null;
		int count = 0;
		try {
			String tarCandidateKey1 = tarCandidateKey.get(0);
			List<Map<String, Object>> filterMap = CompUtil.batchFilter(buffer, tarCandidateKey.get(0));
			tarReader = input.getTarReader(filterMap, tarList);
			count = tarReader.getTotalCount();
			
			compData(buffer, tarReader, tarCandidateKey1);
			
			getCounter().incSuccessCount(count);
		} catch (Throwable e) {
			getCounter().incFailedCount(count);
			CompUtil.saveCompLogs(input, buffer, null, ResultType.update, e);
			throw D.e(e);
		} finally {
			DbUtil.close(tarReader);
		}
	}

	/**
	 * Same grouping and matching as multiKeysCompData, but the key is the string form of one
	 * field. Source and target values are therefore compared as strings, not by their original
	 * types.
	 */
	private void compData(List<Pair<Map<String, Object>, Map<String, Object>>> buffer,
			ObjectReader<Map<String, Object>> tarReader, String tarCandidateKey) {
		Map<Object, Map<String, Object>> srcMap = new HashMap<>(buffer.size());
        Map<Object, Map<String, Object>> expMap = new HashMap<>(buffer.size());
        //源单数据先按候选键分组
        Iterator<Pair<Map<String, Object>, Map<String, Object>>> it = buffer.iterator();
        while (it.hasNext()) {
            Pair<Map<String, Object>, Map<String, Object>> pair = it.next();
            Map<String, Object> src = pair.getA();
            Map<String, Object> tmpTar = pair.getB();
            Object e = D.s(tmpTar.get(tarCandidateKey));
            if(srcMap.containsKey(e)){
				IscBizException err = new IscBizException(String
						.format(ResManager.loadKDString("候选键（%s）在源单中可能存在重复数据行。",
						        "CheckUpdateStrategy_8",
						        "isc-iscb-platform-core",
						        new Object[0]), e));
                err.setStackTrace(new StackTraceElement[0]);
                CompUtil.saveCompLog(input, src, null, null, null, err);
                getCounter().incDuplicateCount(1);
            }else {
                srcMap.put(e, src);
                expMap.put(e,tmpTar);
            }
            it.remove();
        }

        // 读取目标单数据
        Map<String, Object> tar = input.readTarget(tarReader);

        while (tar != null) {
			Object key = D.s(tar.get(tarCandidateKey));
            Map<String, Object> tempSrc = srcMap.remove(key);
            Map<String, Object> expectMap = expMap.remove(key);
            if(tempSrc != null){
                // 判断是否需要执行更新
                compUpdate(tempSrc, tar, expectMap);
            }else {
				IscBizException e = new IscBizException(String
						.format(ResManager.loadKDString("候选键（%s）在目标单中可能存在重复数据行。",
						        "CheckUpdateStrategy_9",
						        "isc-iscb-platform-core",
						        new Object[0]), key));
                e.setStackTrace(new StackTraceElement[0]);
                CompUtil.saveCompLog(input, null, tar, null, null, e);
            }

			tar = input.readTarget(tarReader);
		}

		// 不存在目标中的源单数据记录详细结果
		if (!srcMap.isEmpty()) {
			// Any source rows still unmatched after every target row has been read are logged and
			// counted as not existing.
			CompUtil.saveCompLogs(input, srcMap, expMap, ResultType.exist, null);
			getCounter().incNotExistCount(srcMap.size());
		}
	}
	
	
	private Map<String, Object> readSource() {
		return input.readSource(srcReader);
	}
	
	@Override
	public void dispose() {
		// Target readers are closed per batch; only the source reader stays open until this point.
		DbUtil.close(srcReader);
	}

}
