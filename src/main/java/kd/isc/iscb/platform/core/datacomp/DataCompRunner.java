/*
 * Runs one data comparison execution. The constructor resolves the scheme's source schema (the
 * data copy trigger when its id is non-zero, else the data copy scheme), builds the parameter and
 * input objects and picks a strategy by name. run registers the execution for cancel signals,
 * initialises the strategy, queues helper sub-tasks on a shared worker and runs the strategy on
 * the calling thread too. It then waits for every sub-task and rethrows the last error, and it
 * always disposes and unregisters. The main task and sub-tasks share the strategy and input, store
 * failures in lastError and share cancellation through cancelSignal.
 */
package kd.isc.iscb.platform.core.datacomp;

import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.cache.data.DataCopySchema;
import kd.isc.iscb.platform.core.cache.data.DataCopyTrigger;
import kd.isc.iscb.platform.core.datacomp.factory.StrategyFactory;
import kd.isc.iscb.platform.core.datacomp.param.DataCompParam;
import kd.isc.iscb.platform.core.datacomp.param.DataCompSchema;
import kd.isc.iscb.platform.core.datacomp.strategy.CompStrategy;
import kd.isc.iscb.platform.core.task.LightTask;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.platform.core.task.TaskWorker;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.TaskCancelException;

public class DataCompRunner {

    private CompStrategy compStrategy;
    private DataCompParam param;
    private DataCompInput compInput;

    /**
     * Stays true until the finally block in run, after the main task and all sub-tasks have ended.
     */
    private volatile boolean running = true;

    private static final int MIN_BATCH = 50;

    private volatile Throwable lastError;
    private volatile TaskCancelException cancelSignal;

    DataCompRunner(DynamicObject execution) {
        DynamicObject comp = DataCompSchema.get(execution.getLong("data_comp_id"));
        long dataCopyId = comp.getLong("data_copy_id");
        long dataCopyTriggerId = comp.getLong("data_copy_trigger_id");
        DynamicObject schema;
        if (dataCopyTriggerId == 0) {
            schema = DataCopySchema.get(dataCopyId);
        } else {
            schema = DataCopyTrigger.get(dataCopyTriggerId);
        }
        param = new DataCompParam(execution, schema);
        compInput = new DataCompInput(param);
        compStrategy = getStrategy();
    }

    public boolean isRunning() {
        return running;
    }

    public void run() {
        String executionId = param.getExecutionId();
        try {
            SignalManager.registerBackTask(executionId);
            param.getDataCopyParam().getCounter().setStartTime(System.currentTimeMillis());
            compStrategy.init(compInput);
            startSubTasks();
            doMainTask();
            // This runs only after doMainTask has waited for the sub-tasks, so their failures
            // surface here too. Only the last stored error is rethrown.
            throwLastError();
        } finally {
            running = false;
            dispose();
            SignalManager.unregisterTask(executionId);
        }
    }

    private void doMainTask() {
        try {

            doComp();

        } catch (Throwable e) {
            lastError = e;
            // Storing the cancel lets sub-tasks that call checkCancelSignal stop without asking
            // SignalManager again.
            if (e instanceof TaskCancelException) {
                cancelSignal = (TaskCancelException) e;
            }
            return;
        } finally {
            waitForSubTasks();
        }
    }

    private void doComp() {
        compStrategy.execute(this);
    }

    /**
     * No sub-tasks are queued for 0 to 50 rows. Otherwise about one sub-task per 50 rows is
     * queued, capped at MAX_THREAD_COUNT. For example, 120 rows gives (120+49)/50=3 sub-tasks,
     * 1000 rows gives 20 capped to 10, and a negative count gives 10.
     */
    private void startSubTasks() {
        int count = param.getCounter().getTotal_count();
        if (count >= 0 && count <= MIN_BATCH) {
            return;
        }
        int max = MAX_THREAD_COUNT;
        if (count > 0) {
            max = Math.min(max, (count + MIN_BATCH - 1) / MIN_BATCH);
        }

        for (int i = 0; i < max; i++) {
            synchronized (this) {
                // The count rises before submit, so waitForSubTasks also waits for tasks that are
                // queued but not yet started.
                subTaskCount++;
            }
            SUB_TASK_QUEUE.submit(new SubTask());
        }
    }

    private void throwLastError() {
        Throwable e = lastError;
        if (e == null) {
            return;
        }

        if (e instanceof Error) {
            throw (Error) e;
        }

        throw D.e(e);
    }

    public DataCompParam getParam() {
        return param;
    }

    private final class SubTask implements LightTask {

        private String id = UUID.randomUUID().toString();

        @Override
        public void run() {
            incSubTaskCount();
            try {
                doComp();
            } catch (Throwable e) {
                // A sub-task failure replaces lastError but does not set cancelSignal, so the
                // other threads keep comparing.
                lastError = e;
            } finally {
                decSubTaskCount();
            }
        }

        @Override
        public String getId() {
            return id;
        }

    }

    /**
     * Rethrows a cancel already seen by any thread. Otherwise it asks SignalManager and caches any
     * new cancel, so the other threads stop on their next check.
     */
    public void checkCancelSignal() {
        TaskCancelException e = cancelSignal;
        if (e != null) {
            throw e;
        }
        try {
            SignalManager.checkCancelSignal();
        } catch (TaskCancelException err) {
            cancelSignal = err;
            throw err;
        }
    }

    /**
     * The sub-task count rises when a sub-task is queued; the thread count rises only when a
     * sub-task actually starts on the worker.
     */
    private synchronized void incSubTaskCount() {
        param.getDataCopyParam().getCounter().incThreadCount();
    }

    private synchronized void decSubTaskCount() {
        subTaskCount--;
        notifyAll();
    }

    /**
     * Read and written only under this object's monitor. Every decrement calls notifyAll to wake
     * waitForSubTasks.
     */
    private int subTaskCount = 0;

    /**
     * Waits in one-second slices and polls for cancellation between them, so running sub-tasks can
     * see the signal through checkCancelSignal. An interrupt does not end the wait; it is set again
     * once every sub-task has ended.
     */
    private synchronized void waitForSubTasks() {
        boolean interrupted = false;
        while (subTaskCount > 0) {
            try {
                wait(1000L);
                try {
                    //已收到取消信号时，本线程不必继续检查取消信号
                    if (cancelSignal == null) {
                        SignalManager.checkCancelSignal();
                    }
                    continue;
                } catch (TaskCancelException err) {
                    cancelSignal = err;
                    continue;
                }
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    private void dispose() {
        compStrategy.dispose();
        compInput.dispose();
    }

    private static final int MAX_THREAD_COUNT = 10;

    /**
     * Static, so all runners in the process share this worker.
     */
    private static final TaskWorker SUB_TASK_QUEUE = new TaskWorker("ISC_SUB_TASK_WORKER_CONTRAST", 32);

    private CompStrategy getStrategy() {
        return StrategyFactory.getService(param.getStrategy());
    }

}
