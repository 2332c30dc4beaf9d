/*
 * One-shot task that submits, in a single batch, a job for every data copy execution of a task
 * stage that is still in state C. The batch id serves both as the task id and as the taskstage
 * filter value. Any exception is logged as a warning and the task is not resubmitted.
 */
package kd.isc.iscb.platform.core.dc;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.task.Task;
import kd.isc.iscb.util.dt.D;

/**
 * 批量通知执行
 **/
public class DataCopyTaskStageNotify implements Task {

    private static final Log log = LogFactory.getLog(DataCopyTaskStageNotify.class);

    private Object id;

    public DataCopyTaskStageNotify(Object batchId) {
        this.id = batchId;
    }

    @Override
    public String getId() {
        return D.s(id);
    }

    @Override
    public void run() {
        try {
            notifyTask();
        } catch (Exception e) {
            log.warn("DataCopyTaskStageNotify:" + e);
        }
    }

    private void notifyTask() throws SQLException {
        List<String> state = new ArrayList<>(1);
        state.add("C");
        QFilter qFilter = new QFilter("taskstage", "=", id);
        qFilter.and("state", "in", state);
        DynamicObject[] executions = BusinessDataServiceHelper.load("isc_data_copy_execution",
                "id,state,number,job_mutex,data_copy_trigger.priority",
                new QFilter[]{qFilter});
        Job[] jobs = new Job[executions.length];
        for (int i = 0; i < jobs.length; i++) {
            DynamicObject dy = executions[i];
            // Each job is a non-light first run. The priority comes from DataCopyTask.getPriority
            // and the mutex from job_mutex_id of the loaded row.
            DataCopyJob job = new DataCopyJob(dy.getString("number"), false, dy.getLong("id"),
                    true, dy.getLong("job_mutex_id"), DataCopyTask.getPriority(dy));
            jobs[i] = job;
        }
        // With no matching executions an empty array is submitted.
        JobEngine.submit(jobs);
    }
}
