/*
 * run registers the execution for signals, registers lines, prepares the input, then starts sub
 * tasks on a static worker before copying on its own thread. Each thread runs copy in a loop and
 * keeps its own pending list of rows sent to the writer but not yet given an action. Threads share
 * state through volatile fields: the first cancel signal and the last stored error stop every
 * loop. The main thread waits for the sub task count to reach zero and rethrows the stored error.
 * Rollback happens only in single-transaction mode, and input, output and connections are disposed
 * in finally.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.dc.DataCopyTask;
import kd.isc.iscb.platform.core.dc.e.s.SourceDataDecorator;
import kd.isc.iscb.platform.core.task.LightTask;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.platform.core.task.TaskWorker;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.misc.Pair;

/**
 * 执行一次数据集成：读取源数据，字段映射，写入目标。主线程与（按方案的线程数）子任务共用同一个输入、映射和输出。
 * 失败的行记入执行日志并计数；中断出错（或单事务）模式下第一条失败即终止。
 */
public class DataCopyRunner {

	/**
	 * Receives every row with what was done to it, or the error.
	 */
	public interface Collector {
		/**
		 * action is FAILED and err non-null for a failed row; a skipped row has a null tar and
		 * NOP.
		 */
		void collect(Map<String, Object> src, Map<String, Object> tar, SaveDataType action, Throwable err);
	}

	private final DataCopyParam param;
	private final Collector collector;
	private final DataCopyInput input;
	private final DataCopyMapping mapping;
	private final DataCopyOutput output;

	/**
	 * Cleared in run's finally, whether the run ended normally or not.
	 */
	private volatile boolean running = true;
	/**
	 * Any thread may set it; a later error replaces an earlier one, and copy loops stop once it is
	 * set.
	 */
	private volatile Throwable lastError;
	/**
	 * Once set, every thread's next checkCancelSignal throws this same exception.
	 */
	private volatile TaskCancelException cancelSignal;
	/**
	 * Guarded by this object's monitor, like waitForSubTasks.
	 */
	private int subTaskCount = 0;

	public DataCopyRunner(DynamicObject execution) {
		// Settings come from the stored execution; no collector is attached.
		this(DataCopyParam.of(execution), null);
	}

	public DataCopyRunner(DataCopyParam param, Collector collector) {
		this.param = param;
		this.collector = collector;
		// Input, mapping and output are shared by the main thread and every sub task.
		this.input = new DataCopyInput(param);
		this.mapping = new DataCopyMapping(param);
		this.output = new DataCopyOutput(param);
	}

	public DataCopyParam getParam() {
		return param;
	}

	public boolean isRunning() {
		return running;
	}

	public void run() {
		String executionId = param.getExecutionId();
		try {
			if (executionId != null) {
				// Only runs with an execution are registered, and finally unregisters them.
				SignalManager.registerBackTask(executionId);
			}
			param.getCounter().setStartTime(System.currentTimeMillis());
			// Lines are registered before the input is prepared.
			registerLines();
			long start = System.currentTimeMillis();
			input.prepare();
			param.getCounter().incPrepareTime(System.currentTimeMillis() - start);
			startSubTasks();
			doMainTask();
			// Errors stored by any thread, including the main one, surface here after all threads
			// have stopped.
			throwLastError();
		} catch (Throwable e) {
			if (param.isRollbackOnError()) {
				// Only single-transaction mode undoes the writes; the error is rethrown either
				// way.
				output.rollback(e);
			}
			throw e;
		} finally {
			running = false;
			dispose();
			if (executionId != null) {
				SignalManager.unregisterTask(executionId);
			}
		}
	}

	private void registerLines() {
		// Registration order: input, source decorators, the input's second step, mapping, output.
		DataCopyInput.registerLine(param);
		SourceDataDecorator decorator = param.getSourceDataDecorator();
		if (decorator != null) {
			decorator.registerLine(param);
		}
		DataCopyInput.registerLine2(param);
		DataCopyMapping.registerLine(param);
		DataCopyOutput.registerLine(param);
	}

	/**
	 * Single transaction needs one thread; otherwise the scheme's thread count, never more
	 * threads than rows.
	 */
	private void startSubTasks() {
		if (param.isRollbackOnError()) {
			return;
		}
		// Example: 4 threads and 2 rows give min(3, 1) = 1 sub task; 0 rows give -1 and none
		// start. A negative total means unknown and leaves the count uncapped.
		int count = param.getThreadCount() - 1;
		int total = input.getTotalCount();
		if (total >= 0) {
			count = Math.min(count, total - 1);
		}
		for (int i = 0; i < count; i++) {
			// The count rises before submit, so waitForSubTasks cannot finish before a queued task
			// has started.
			incSubTaskCount();
			SUB_TASK_QUEUE.submit(new SubTask());
		}
	}

	private void doMainTask() {
		param.getCounter().incThreadCount();
		try {
			copy();
		} catch (Throwable e) {
			// Stored, not thrown, so the main thread still waits for its sub tasks; throwLastError
			// rethrows it.
			setError(e);
		} finally {
			waitForSubTasks();
		}
	}

	private void setError(Throwable e) {
		lastError = e;
		if (e instanceof TaskCancelException) {
			cancelSignal = (TaskCancelException) e;
		}
	}

	/**
	 * The loop of one thread. Rows waiting in a batch are settled once their batch is sent.
	 */
	private void copy() {
		List<Pair<Map<String, Object>, Map<String, Object>>> pending = new ArrayList<Pair<Map<String, Object>, Map<String, Object>>>();
		// All threads draw rows from the same input until it returns null.
		for (Map<String, Object> src = input.read(); src != null; src = input.read()) {
			checkCancelSignal();
			copyRow(src, pending);
			// An error stored by any thread ends this loop too.
			if (lastError != null) {
				return;
			}
		}
		try {
			// Commit sends what is left in a batch, after which rows that got an action are
			// settled.
			output.commit();
			settle(pending, null);
		} catch (Throwable e) {
			// On a commit failure every row still pending fails with that error before it is
			// rethrown.
			settle(pending, e);
			throw e;
		}
	}

	private void copyRow(Map<String, Object> src, List<Pair<Map<String, Object>, Map<String, Object>>> pending) {
		// Marked rows skip mapping and writing but are still committed to the input and counted as
		// ignored.
		if (MarkedReader.isIgnored(src)) {
			param.getCounter().incIgnoredCount(1);
			input.commit(src, SaveDataType.NOP);
			collect(src, null, SaveDataType.NOP, null);
			return;
		}
		Map<String, Object> tar = null;
		Pair<Map<String, Object>, Map<String, Object>> row = null;
		try {
			DataCopyAttachment.handleAttachmentFile(param, src);
			long start = System.currentTimeMillis();
			try {
				tar = mapping.translateAll(src);
			} finally {
				// Mapping time is counted even when translateAll throws.
				param.getCounter().incConvertTime(System.currentTimeMillis() - start);
			}
			// A stored id mapping is applied before the write, so the writer can update the
			// earlier target row.
			DataCopyOidLookup.restoreFromOidMapping(param, src, tar);
			row = new Pair<Map<String, Object>, Map<String, Object>>(src, tar);
			// The row joins the pending list before the write, so a batch writer can finish it
			// during a later write or at commit.
			pending.add(row);
			output.write(tar);
			settle(pending, null);
		} catch (Throwable e) {
			if (row == null) {
				// No row yet means the failure came from attachments, mapping or the id lookup,
				// before the row reached the writer.
				failed(src, null, e);
			} else {
				settle(pending, e);
			}
			// These cases end this thread's loop through copy; any other failure is already
			// recorded, and copying goes on with the next row.
			if (e instanceof TaskCancelException || e instanceof Error || param.isBreakOnError()
					|| param.isRollbackOnError()) {
				throw e;
			}
		}
	}

	/**
	 * Rows the writer has finished with (they hold "$action") leave the pending list. After a
	 * write error, the rows it left unfinished fail with it.
	 */
	private void settle(List<Pair<Map<String, Object>, Map<String, Object>>> pending, Throwable error) {
		for (Iterator<Pair<Map<String, Object>, Map<String, Object>>> it = pending.iterator(); it.hasNext();) {
			Pair<Map<String, Object>, Map<String, Object>> p = it.next();
			Object action = p.getB().get("$action");
			if (action == null && error == null) {
				// Without an error, a row the writer has not finished stays pending.
				continue;
			}
			it.remove();
			// A row marked FAILED, or one left unfinished by an error, fails; any other action
			// counts as success.
			if (action == SaveDataType.FAILED || action == null) {
				failed(p.getA(), p.getB(), getRowError(D.s(p.getB().get("$error_message")), error));
			} else {
				succeeded(p.getA(), p.getB(), (SaveDataType) action);
			}
		}
	}

	/**
	 * A row's own message wins over the error of its batch.
	 */
	private static Throwable getRowError(String message, Throwable error) {
		// Example: no row message, or one equal to the error's own message, yields the error
		// itself; otherwise a new exception carries the row's message with the error, which may be
		// null, as cause.
		if (message == null || (error != null && message.equals(error.getMessage()))) {
			return error;
		}
		return new IscBizException(message, error);
	}

	private void succeeded(Map<String, Object> src, Map<String, Object> tar, SaveDataType action) {
		// NOP counts as ignored, and only real writes store an id mapping.
		if (action == SaveDataType.NOP) {
			param.getCounter().incIgnoredCount(1);
		} else {
			param.getCounter().incSuccessCount(1);
			DataCopyOidLookup.saveOidMapping(param, src, tar);
		}
		input.commit(src, action);
		collect(src, tar, action, null);
	}

	private void failed(Map<String, Object> src, Map<String, Object> tar, Throwable e) {
		param.getCounter().incFailedCount(1);
		// Cancelled rows are counted as failed but not logged.
		if (!(e instanceof TaskCancelException)) {
			DataCopyTask.saveErrorLog(param, e, src, tar);
		}
		input.commit(src, SaveDataType.FAILED);
		collect(src, tar, SaveDataType.FAILED, e);
	}

	private void collect(Map<String, Object> src, Map<String, Object> tar, SaveDataType action, Throwable e) {
		if (collector != null) {
			collector.collect(src, tar, action, e);
		}
	}

	private void throwLastError() {
		Throwable e = lastError;
		if (e == null) {
			return;
		}
		// An Error is rethrown as it is; any other throwable goes through D.e.
		if (e instanceof Error) {
			throw (Error) e;
		}
		throw D.e(e);
	}

	public void checkCancelSignal() {
		// A signal already seen by one thread stops the others without asking SignalManager again.
		TaskCancelException e = cancelSignal;
		if (e != null) {
			throw e;
		}
		try {
			SignalManager.checkCancelSignal();
		} catch (TaskCancelException err) {
			// Cached so every other thread stops on its next check.
			cancelSignal = err;
			throw err;
		}
	}

	private synchronized void incSubTaskCount() {
		subTaskCount++;
		param.getCounter().incThreadCount();
	}

	private synchronized void decSubTaskCount() {
		subTaskCount--;
		// Wakes the main thread waiting in waitForSubTasks.
		notifyAll();
	}

	private synchronized void waitForSubTasks() {
		boolean interrupted = false;
		while (subTaskCount > 0) {
			try {
				// The timed wait makes the count be checked again at least once a second.
				wait(1000L);
			} catch (InterruptedException e) {
				// The interrupt is remembered and restored after the wait, so waiting goes on
				// until every sub task has ended.
				interrupted = true;
			}
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
	}

	private void dispose() {
		// Input and output are closed before param closes the connections they used.
		input.dispose();
		output.dispose();
		param.dispose();
	}

	private final class SubTask implements LightTask {

		private final String id = UUID.randomUUID().toString();

		@Override
		public void run() {
			try {
				copy();
			} catch (Throwable e) {
				// A sub task's error is stored for the main thread, which rethrows it after the
				// wait.
				setError(e);
			} finally {
				// Always decremented, so the main thread's wait ends even when a sub task fails.
				decSubTaskCount();
			}
		}

		@Override
		public String getId() {
			return id;
		}
	}

	/**
	 * Static, so sub tasks of all runners share this one worker.
	 */
	private static final TaskWorker SUB_TASK_QUEUE = new TaskWorker("ISC_SUB_TASK_WORKER_DATA_COPY", 32);
}
