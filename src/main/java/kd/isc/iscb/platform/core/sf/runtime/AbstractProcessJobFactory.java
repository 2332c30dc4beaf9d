/*
 * Job factory base whose cancel terminates a process instance and whose onError marks it failed.
 * Termination is two-step: a conditional SQL update claims the instance only from a fixed set of
 * states, and only when a row changes is the runtime loaded, terminated and saved.
 */
package kd.isc.iscb.platform.core.sf.runtime;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;

import kd.bos.db.tx.TX;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.FlowRuntime;

public abstract class AbstractProcessJobFactory implements JobFactory {
    @Override
    public final void cancel(long procInstId) {
        terminate(procInstId);
    }

    @Override
    public final void onError(long procInstId, Throwable e) {
        ProcessRuntime.setFailed(procInstId, e);
    }

    /**
     * Returns false, leaving everything untouched, when the instance is absent or its state is
     * outside the listed ones, e.g. already Terminated.
     */
    public static boolean terminate(long procInstId) {
        if (setTerminated(procInstId)) {
            innerTerminate(procInstId);
            return true;
        }
        return false;
    }

    private static void innerTerminate(long procInstId) {
        try {
            FlowRuntime runtime = ProcessRuntime.loadRuntime(procInstId);
            // The row was already set to Terminated by the update, so a closed runtime needs no
            // further save.
            if (runtime.isClosed()) {//已关闭无需处理
                return;
            }
            runtime.terminate();
            ProcessRuntime.saveState(procInstId, runtime);
        } catch (Throwable e) {
            // Failures while loading or saving are recorded against the instance instead of
            // thrown, so terminate still returns true.
            ProcessRuntime.saveState(procInstId, null, e);
        }
    }

    private static boolean setTerminated(long procInstId) {
        Connection cn = TX.getConnection("ISCB", false);
        try {
            String sql = "UPDATE t_isc_sf_proc_inst SET fstate='Terminated', fmodified_time=?  WHERE fid=? AND fstate IN('Created','Waiting','Failed','Interrupted','Ignored')";
            Timestamp now = new Timestamp(System.currentTimeMillis());
            int affected = DbUtil.executeUpdate(cn, sql, D.asList(now, procInstId), D.asList(Types.TIMESTAMP, Types.BIGINT));
            return affected > 0;
        } finally {
            DbUtil.close(cn, true);
        }

    }
}
