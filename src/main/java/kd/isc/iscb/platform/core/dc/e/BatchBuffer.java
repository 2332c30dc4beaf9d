/*
 * Collects rows per thread and sends them through writeBatch. A full buffer is sent during write,
 * and the rest is sent on commit. When a batch fails, BizBatchException means the rows already
 * carry their messages; any other error gives every row of the batch the same one. rollback drops
 * unsent rows and logs each as failed.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.dc.meta.DataCopyConsumer;
import kd.isc.iscb.util.connector.SaveDataType;

/**
 * A writer that sends rows in batches. Each thread has its own buffer; a full buffer is sent at
 * once, the rest on commit. A batch that fails marks each of its rows failed.
 */
abstract class BatchBuffer extends AbstractWriter {

	/**
	 * One list per thread, so parallel threads fill separate batches; commit and rollback see only
	 * the calling thread's rows.
	 */
	private final ThreadLocal<List<Map<String, Object>>> buffer = new ThreadLocal<List<Map<String, Object>>>();
	protected final int batchSize;

	protected BatchBuffer(DataCopyConsumer param, int defaultSize) {
		super(param);
		int size = param.getBatchSize();
		// A configured size of 0 or less falls back to the subclass default (100 or 500); the size
		// used goes to the counter and is stored with the run.
		this.batchSize = size <= 0 ? defaultSize : size;
		param.getCounter().setBatchSize(batchSize);
	}

	private List<Map<String, Object>> getBuffer() {
		List<Map<String, Object>> list = buffer.get();
		if (list == null) {
			list = new ArrayList<Map<String, Object>>(batchSize);
			buffer.set(list);
		}
		return list;
	}

	@Override
	public void write(Map<String, Object> data) {
		List<Map<String, Object>> list = getBuffer();
		list.add(data);
		// With a size of 500, the 500th row sends the batch before write returns.
		if (list.size() >= batchSize) {
			flush();
		}
	}

	private void flush() {
		List<Map<String, Object>> list = getBuffer();
		if (list.isEmpty()) {
			return;
		}
		// The batch is copied and the buffer emptied before sending, so a failed batch is neither
		// sent again by commit nor logged again by rollback.
		List<Map<String, Object>> batch = new ArrayList<Map<String, Object>>(list);
		list.clear();
		try {
			writeBatch(batch);
		} catch (Throwable e) {
			if (!(e instanceof BizBatchException)) {
				DataBatchWriter.setFailed(batch, e);
			}
			// The error still goes up to the caller after the rows are marked.
			throw e;
		}
	}

	protected abstract void writeBatch(List<Map<String, Object>> batch);

	@Override
	public void commit() {
		flush();
	}

	/**
	 * Rows not sent yet are dropped and logged as failed.
	 */
	@Override
	public boolean rollback(Throwable error) {
		List<Map<String, Object>> list = getBuffer();
		for (Map<String, Object> row : list) {
			row.put("$action", SaveDataType.FAILED);
			param.saveTargetErrorLog(error, row);
		}
		list.clear();
		// false: the rows were not rolled back on the target, only dropped from the buffer.
		return false;
	}
}
