/*
 * A cron job for a data copy trigger: each run creates a timer-started data copy execution for the
 * trigger and starts it. getParam writes the id, title, schedule, count, priority and expire time
 * to JSON for TriggerCronJobFactory. Unlike FlowCronJob, it keeps no job mutex.
 */
package kd.isc.iscb.platform.core.startjob;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.cache.data.DataCopyTrigger;
import kd.isc.iscb.platform.core.dc.DataCopyTask;
import kd.isc.iscb.platform.core.job.AbstractCronJob;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.misc.Json;

public class TriggerCronJob extends AbstractCronJob implements Const {
    public static final JobFactory FACTORY = new TriggerCronJobFactory();
    private long id;
    private String title;

    public TriggerCronJob(String schedule, long count, long id, String title, long expireTime, int priority) {
        super(schedule, count, expireTime, priority);
        this.id = id;
        this.title = title;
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
    public void run() {
        // The trigger is loaded again on every run rather than stored in the job.
        DynamicObject trigger = DataCopyTrigger.get(id);

        // The execution is created with the TIMER init type and a null second argument. A null
        // result means no execution was made.
        DynamicObject execution = DataCopyTask.create(trigger, null, DataCopyTask.InitType.TIMER);
        if (execution != null) {
            DataCopyTask.start(execution);
        } else {
            // A null execution is reported with the concurrent-background-task message, and the
            // run is cancelled with TaskCancelException.
            throw new TaskCancelException(ResManager.loadKDString("由于存在同时执行的后台任务，当前任务自动撤消。", "AbstractCronJob_0", "isc-iscb-platform-core",
                    new Object[0]));
        }
    }

    @Override
    public long getOwnerId() {
        return id;
    }
}
