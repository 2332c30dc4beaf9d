/*
 * Rebuilds a TriggerCronJob from the JSON written by TriggerCronJob.getParam, under job type
 * TRIGGER_CRON and owner entity isc_data_copy_trigger.
 */
package kd.isc.iscb.platform.core.startjob;

import java.util.Map;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

public class TriggerCronJobFactory implements JobFactory {
    @Override
    public String getType() {
        return "TRIGGER_CRON";
    }

    @Override
    public Job restore(String title, String param) {
        // The title comes from the JSON, not from the title argument. No jobMutex key is read,
        // because TriggerCronJob keeps none.
        Map<Object, Object> params = (Map)Json.toObject(param);
        long id = D.l(params.get("id"));
        String jobTitle = D.s(params.get("title"));
        String schedule = D.s(params.get("schedule"));
        long count = D.l(params.get("count"));
        long expireTime = D.l(params.get("expireTime"));
        int priority = D.i(params.get("priority"));
        return new TriggerCronJob(schedule, count, id, jobTitle, expireTime, priority);
    }

    @Override
    public String getOwnerEntity() {
        return "isc_data_copy_trigger";
    }
}
