/*
 * A cron job for a service flow. On each run, under a Timer trace, it starts a new instance of the
 * flow's released version unless an instance of that version is still active. AbstractCronJob
 * keeps the schedule, count, expire time and priority, while the job mutex is kept here and
 * returned by getMutex. getParam writes every constructor argument to JSON, and
 * FlowCronJobFactory.restore reads them back under the same keys.
 */
package kd.isc.iscb.platform.core.startjob;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.job.AbstractCronJob;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.sf.ServiceFlowEngine;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.trace.Caller;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.trace.TraceTask;

public class FlowCronJob extends AbstractCronJob implements Const {
    public static final JobFactory FACTORY = new FlowCronJobFactory();
    private long id;
    private String title;
    private long jobMutex;

    public FlowCronJob(String schedule, long count, long id, String title, long expireTime, long jobMutex, int priority) {
        super(schedule, count, expireTime, priority);
        this.id = id;
        this.title = title;
        this.jobMutex = jobMutex;
    }

    @Override
    public String getParam() {
        Map<String, Object> param = new HashMap<>(5);
        param.put("id", id);
        param.put("schedule", getSchedule());
        param.put("title", title);
        param.put("count", getCount());
        param.put("priority", getPriority());
        param.put("expireTime", getExpireTime());
        param.put("jobMutex", jobMutex);
        return Json.toString(param);
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public JobFactory getFactory() {
        return FACTORY;
    }

    @Override
    public long getMutex() {
        return jobMutex;
    }

    @Override
    public void run() {
        TraceStack.trace(Caller.Timer, new TraceTask() {
            @Override
            public void run() {
                // The released flow id is looked up again on every run, so a newer release takes
                // effect at the next fire.
                long releasedFlowId = ServiceFlowParser.findReleasedFlowId(FlowCronJob.this.id);
                // Running instances not modified within the last 130 seconds are not counted as active
                Timestamp time = new Timestamp(System.currentTimeMillis() - 130000L);
                // Example: at 12:00:00 the cutoff is 11:57:50, so a Running instance last modified
                // at 11:57:40 is ignored, while one modified at 11:58:00 blocks the run.
                QFilter fToTimerTask = new QFilter("state", "=", "Running").and("modified_time", ">", time).or("state", "=", "Created");
                QFilter fToTimer = new QFilter("flow", "=", releasedFlowId).and(fToTimerTask);
                // The check is limited to instances of the released flow found above.
                if (!QueryServiceHelper.exists("isc_sf_proc_inst", new QFilter[] {fToTimer})) {
                    ServiceFlowEngine.createAndStart(releasedFlowId, new Object[0]);
                } else {
                    // This run is cancelled with TaskCancelException instead of starting an
                    // instance alongside an active one.
                    throw new TaskCancelException(ResManager.loadKDString("由于存在同时执行的后台任务，当前任务自动撤消。", "AbstractCronJob_0", "isc-iscb-platform-core",
                        new Object[0]));
                }
            }
        });
    }

    @Override
    public long getOwnerId() {
        return id;
    }
}
