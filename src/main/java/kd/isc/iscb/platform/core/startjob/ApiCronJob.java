/*
 * A cron job that fires the API timer task for one API trigger id, using the caller's request
 * context. AbstractCronJob keeps the schedule, run count and expire time, and getParam writes them
 * to JSON together with the id and title.
 */
package kd.isc.iscb.platform.core.startjob;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.isc.iscb.platform.core.job.AbstractCronJob;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.task.ApiTimerTask;
import kd.isc.iscb.util.misc.Json;

public class ApiCronJob extends AbstractCronJob implements Const {
    public static final JobFactory FACTORY = new ApiCronJobFactory();
    private long id;
    private String title;

    public ApiCronJob(String schedule, long count, long id, String title, long expireTime) {
        // Priority is always passed as 0 for API timer jobs and is not written by getParam.
        super(schedule, count, expireTime, 0);
        this.id = id;
        this.title = title;
    }

    @Override
    public String getParam() {
        Map<String, Object> param = new HashMap<>(5);
        param.put("id", this.id);
        param.put("schedule", this.getSchedule());
        param.put("title", this.title);
        param.put("count", this.getCount());
        param.put("expireTime", this.getExpireTime());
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
        RequestContext current = RequestContext.get();
        ApiTimerTask task = new ApiTimerTask();
        Map<String, Object> params = new HashMap<>(1);
        // The task receives the trigger id under apiTriggerId. getOwnerId returns the same id,
        // which CronJobUtil.disable uses to drop this owner's jobs.
        params.put("apiTriggerId", id);
        task.execute(current, params);
    }

    @Override
    public long getOwnerId() {
        return id;
    }
}
