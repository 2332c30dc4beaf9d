/*
 * Starts and stops timer schedules for service flows, data copy triggers, timed API calls and data
 * copy log cleanup. enable works out the first fire time from the cron expression and rejects it
 * if it is not before the expire time. It then builds the cron job for the given type and submits
 * it to JobEngine with that time and the creator. disable drops the owner's unfinished jobs and
 * deletes its schedule record, and isIscScheduleEnable reads a per-tenant switch.
 */
package kd.isc.iscb.platform.core.startjob;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.login.utils.SystemPropertyUtils;
import kd.isc.iscb.platform.core.cache.data.DataCopyTrigger;
import kd.isc.iscb.platform.core.cache.data.ServiceFlow;
import kd.isc.iscb.platform.core.dc.DataCopyTask;
import kd.isc.iscb.platform.core.dc.log.DataCopyLogCleanCronJob;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.schedule.JobScheduleManager;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.util.TimeUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Flow;

import org.quartz.CronExpression;

public class CronJobUtil implements Const {
    public static final String IS_ISC_SCHEDULE_ENABLE = "IS_ISC_SCHEDULE_ENABLE";

    /**
     * Each job is created with count 1. Example: with a daily 02:00 cron, a past start and the
     * current time 10:00, the first run is tomorrow at 02:00. If the expire time is earlier than
     * that, KDBizException is thrown and nothing is submitted.
     */
    public static void enable(String type, String cron, Timestamp start, Timestamp expire, long id, String title, long creator) {
        Timestamp scheduledTime = getNextTimestamp(cron, start);
        long expireTime = getExpireTime(expire);
        if (scheduledTime.getTime() < expireTime) {
            if ("isc_service_flow".equals(type)) {
                String number = ServiceFlow.get(id).getString("number");
                // The mutex and priority come from the released version of the flow, found through
                // the flow's number rather than its id.
                long releasedFlowId = ServiceFlow.getSchema(number).getReleasedFlowId();
                Flow flow = ServiceFlowParser.getFlow(releasedFlowId);
                Job job = new FlowCronJob(cron, 1L, id, title, expireTime, ServiceFlowParser.getMutex(flow), ServiceFlowParser.getPriority(flow));
                JobEngine.submitX(job, scheduledTime, creator);
            } else if ("isc_data_copy_trigger".equals(type)) {
                // The data copy job's priority is taken from the trigger record through
                // DataCopyTask.
                int priority = DataCopyTask.getPriority(DataCopyTrigger.get(id));
                Job job = new TriggerCronJob(cron, 1L, id, title, expireTime, priority);
                JobEngine.submitX(job, scheduledTime, creator);
            } else if ("isc_call_api_by_timer".equals(type)) {
                Job job = new ApiCronJob(cron, 1L, id, title, expireTime);
                JobEngine.submitX(job, scheduledTime, creator);
            } else if ("DataCopyLogCleanCron".equals(type)) {
                Job job = new DataCopyLogCleanCronJob(cron, 1L, expireTime);
                JobEngine.submitX(job, scheduledTime, creator);
            } else {
                // Any type other than the four listed throws UnsupportedOperationException, with
                // the type in the message.
                throw new UnsupportedOperationException(String.format(ResManager.loadKDString("暂不支持的定时任务类型：%s", "CronJobUtil_5", "isc-iscb-platform-core",
                    new Object[0]), type));
            }
        } else {
            // Both the next run time and the expire time are shown in the message as yyyy-MM-dd
            // HH:mm:ss.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            throw new KDBizException(
                String.format(ResManager.loadKDString("启用失败，当前启动方案下次执行计划时间【%1$s】大于所配置的过期时间【%2$s】，无效定时任务，请重新配置。",
                    "CronJobUtil_6", "isc-iscb-platform-core", new Object[0]), new Object[] {
                        TimeUtil.getInteTime(new Date(scheduledTime.getTime()), sdf), TimeUtil.getInteTime(new Date(expireTime), sdf) }));
        }
    }

    // Without an expire time the job is valid until 9999-12-31
    private static long getExpireTime(Timestamp expire) {
        Calendar calendar = Calendar.getInstance();
        // In Calendar, month index 11 is December. The hour, minute and second keep the values of
        // the current time.
        calendar.set(9999, 11, 31);
        return expire != null ? expire.getTime() : calendar.getTime().getTime();
    }

    public static boolean isIscScheduleEnable() {
        String tenantId = RequestContext.get().getTenantId();
        String prop = D.s(SystemPropertyUtils.getProptyByTenant(IS_ISC_SCHEDULE_ENABLE, tenantId));
        // A null property counts as enabled. Otherwise only "true", in any letter case, enables
        // scheduling.
        return prop == null || "true".equalsIgnoreCase(prop);
    }

    /**
     * Returns the first cron fire time strictly after the later of now and start, so runs missed
     * before now are never scheduled. Example: with start two days ahead, counting begins from
     * start. With start in the past or null, it begins from now.
     */
    private static Timestamp getNextTimestamp(String cron, Timestamp start) {
        CronExpression cronEx = null;
        try {
            cronEx = new CronExpression(cron);
        } catch (ParseException parseException) {
        }
        assert cronEx != null;
        long time = start != null ? Math.max(System.currentTimeMillis(), start.getTime()) : System.currentTimeMillis();
        Date date = new Date(time);
        Date after = cronEx.getNextValidTimeAfter(date);
        return D.t(after.getTime());
    }

    /**
     * Both steps use the same id: the owner id of the jobs and the id of the schedule record.
     */
    public static void disable(long id) {
        JobEngine.dropNotClosedJobByOwnerId(id);
        JobScheduleManager.delete(id);
    }
}
