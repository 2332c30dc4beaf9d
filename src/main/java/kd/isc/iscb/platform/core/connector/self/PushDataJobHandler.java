/*
 * Wakes event pushing for each account in one of two ways: by publishing queued event rows to a
 * message queue, or by a polling job that reschedules itself. The parameter event_push_type
 * chooses the mode, and dataArrived is the entry point for both. In polling mode init creates one
 * job per account. A per-account threshold in intervals sets how many runs pass between pushes:
 * dataArrived resets it to 1 so the next run pushes, each push doubles it up to a cap, and a
 * failure raises it to 1800. Each push takes a per-account distributed lock, and a run that cannot
 * get it skips the push.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.db.tx.TX;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.isc.iscb.platform.core.app.AppParameterServiceHelper;
import kd.isc.iscb.platform.core.task.LightTask;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.task.TaskManager;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.connector.EventBindingCache;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.data.ReadLockFreeMap;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Json;

public class PushDataJobHandler implements LightTask{

    private static Log logger = LogFactory.getLog(PushDataJobHandler.class);
    /**
     * Per-account push threshold, shared by dataArrived, init and each job's timeout check. When
     * an account has no entry here, no job has been scheduled for it yet.
     */
    private final static Map<String, AtomicInteger> intervals = new ReadLockFreeMap<String, AtomicInteger>();
    private String accountKey;
    /**
     * Runs counted since the last push; timeout compares this with the account's threshold.
     */
    private int interval;

    /**
     * A failure to read the parameter selects polling mode, and so does any value other than "mq"
     * (case ignored).
     */
    static boolean isMQType() {
        try {
            String pushType = D.s(AppParameterServiceHelper.getParameterFromCache("event_push_type"));
            return "mq".equalsIgnoreCase(pushType);
        } catch (Exception e) {
            logger.warn("AppParameterServiceHelper.getParameterFromCache failed.", e);
            return false;
        }
    }

    /**
     * In MQ mode the given rows are read and dispatched at once; otherwise only the polling job is
     * woken, and it reads the queue itself.
     */
    public static void dataArrived(Connection cn, List<Object> eventsId) {
        if (isMQType()) {
            pushData(cn, eventsId);
        } else {
            dataArrived();
        }
    }

    /**
     * Only rows still in state C or R are dispatched, each as its own PushDataTask through
     * TaskManager. The reader is closed even when a read fails, and failures are rethrown through
     * D.e.
     */
    private static void pushData(Connection cn, List<Object> eventsId) {
        List<Integer> types = new ArrayList<Integer>(eventsId.size());
        List<Object> values = new ArrayList<Object>(eventsId.size());
        String sql="SELECT fid, fisc_hub, ftrigger_type,ftrigger_id, fboid, fdata FROM T_ISCB_CON_EVT_QUE"
                + generateWhereSql(eventsId, types, values) + " and fstate in('C','R')";
        ObjectReader<DataRow> reader = null;
        try{
            reader = DbUtil.executeQuery(cn, sql, values, types);
            DataRow row = reader.read();
            while (row != null) {
                String id = D.s(row.get("fid"));
                String iscHub = D.s(row.get("fisc_hub"));
                String triggerId = D.s(row.get("ftrigger_id"));
                String triggerType = D.s(row.get("ftrigger_type"));
                String data = D.s(row.get("fdata"));

                TaskManager.submit(new PushDataTask(id, iscHub, triggerId, triggerType, data));
                row = reader.read();
            }
        } catch (Exception e) {
            throw D.e(e);
        } finally {
            DbUtil.close(reader);
        }
    }

    /**
     * Appends one placeholder, one VARCHAR type and one value per id, so three ids give " WHERE
     * fid in(?,?,?)". The comma test relies on types being empty when this is called.
     */
    private static String generateWhereSql(List<Object> eventsId, List<Integer> types, List<Object> values) {
        StringBuilder  sb = new StringBuilder(" WHERE fid in(");
        for (Object id: eventsId) {
            if (!types.isEmpty()) {
                sb.append(',');
            }
            sb.append('?');
            types.add(Types.VARCHAR);
            values.add(id);
        }
        sb.append(')');
        return sb.toString();
    }

    /**
     * A null id only logs a warning and publishes nothing. Otherwise the row fields go as a map to
     * the isc_event_queue publisher, which is closed in every case; a publish failure is logged
     * when logging is on and then rethrown.
     */
    public static void pushMQ(String id, EventBindingCache.EventArgs args, String data) {
        if (id == null) {
            logger.warn("failed to save event to table T_ISCB_CON_EVT_QUE. id==null");
            return;
        }

        MessagePublisher publisher = MQFactory.get().createSimplePublisher("isc", "isc_event_queue");
        try {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("id", id);
            map.put("isc_hub", args.getIscHub());
            map.put("trigger_id", args.getTriggerId());
            map.put("trigger_type", args.getTriggerType());
            map.put("data", data);
            
            if(ExecutionData.recordLogs()) {
                logger.info(String.format("集成云事件触发数据发送到MQ前, id:%s, 数据:%s", id, Json.toString(map)));
            }
            publisher.publish(map);
            if(ExecutionData.recordLogs()) {
                logger.info(String.format("集成云事件触发数据发送到MQ后, id:%s, 数据:%s", id, Json.toString(map)));
            }
        } catch (Throwable t) {
            if(ExecutionData.recordLogs()) {
                logger.info(String.format("集成云事件触发数据发送到MQ时发生异常, id:%s, 数据:%s", id, data));
            }
            throw t;
        } finally {
            publisher.close();
        }
    }

    /**
     * Setting the threshold to 1 makes the job's next timeout check fire, because its counter is
     * already 0 or more and the next increment reaches 1.
     */
    public static void dataArrived() {
        String accountKey = RequestContext.get().getAccountId();
        AtomicInteger counter = intervals.get(accountKey);
        if (counter == null) {
            //尚未初始化，先init
            init();
            counter = intervals.get(accountKey);
        }
        counter.set(1);
    }

    /**
     * Synchronized so that concurrent first calls for one account schedule a single job. The job
     * runs under a context built from the account and tenant, and its threshold starts at 32.
     */
    public synchronized static void init() {
        RequestContext ctx = RequestContext.get();
        String accountKey = ctx.getAccountId();
        if (!intervals.containsKey(accountKey)) {//避免重复启动
            RequestContext jobContext = ContextUtil.createRequestContext(accountKey, ctx.getTenantId());
            ScheduleManager.submit(new PushDataJobHandler(accountKey), jobContext, 1);
            //初始间隔为32
            intervals.put(accountKey, new AtomicInteger(32));
        }
    }

    /**
     * The counter starts at 1, so with the initial threshold of 32 the first push happens on the
     * 31st run (the counter goes 2, 3, … 32).
     */
    public PushDataJobHandler(String accountKey) {
        this.accountKey = accountKey;
        interval = 1;
    }

    @Override
    public String getId() {
        return "PUSH-"+accountKey;
    }

    /**
     * The job always resubmits itself, even after a failure. A failure sets the threshold to 1800,
     * which is above either cap, so timeout never doubles it and pushes stay that far apart until
     * dataArrived resets it.
     */
    @Override
    public void run() {
        try{
            if (timeout()) {
                pushWithLock();
            }
        } catch (Throwable e) {
            logger.warn("PushDataJobHandler @" + RequestContext.get().getAccountId() + " failed.", e);
            //出错时，直接将间隔调整为1800
            intervals.get(accountKey).set(1800);
        }
        //下一次继续执行
        ScheduleManager.submit(this, 1);
    }

    /**
     * If another holder already has this account's lock, this run skips pushing without waiting.
     */
    private void pushWithLock() {
        String key = "/ISC/ISCB/PUSHDATAJOB/" + RequestContext.get().getAccountId();
        try (DLock lock = DLock.create(key).fastMode()) {
            if (lock.tryLock()) {
                // 获得锁，进行推送任务
                innerPushJob();
            }
        }
    }

    /**
     * Reads through one dedicated connection and writes through a second, identifying the account
     * as "account,tenant". Both connections are closed afterwards, in reverse order of opening.
     */
    private void innerPushJob() {
        Connection cnForSelect = null;
        Connection cnForUpdate = null;
        try{
            cnForSelect = TX.__getAloneConnection("ISCB", false, null);
            cnForUpdate = TX.__getAloneConnection("ISCB", false, null);
            EventBindingUtil.pushAll(cnForSelect, this.accountKey + "," + RequestContext.get().getTenantId(),
                    new IerpDataPusher(), cnForUpdate);
        } finally {
            DbUtil.close(cnForUpdate, true);
            DbUtil.close(cnForSelect);
        }
    }

    /**
     * Counts this run and fires once the counter reaches the threshold. It then restarts the count
     * at 0 and doubles the threshold unless it is already at the cap (1024 in MQ mode, 512
     * otherwise), so from 32 the thresholds go 64, 128, 256, 512 and stay there. The
     * compare-and-set loop retries when dataArrived changes the value at the same moment, so a
     * reset to 1 becomes 2 rather than being lost.
     */
    private boolean timeout() {
        AtomicInteger top = intervals.get(this.accountKey);
        if (++interval < top.get()) {
            return false;
        } else {
            //重新计数
            interval = 0;
            //将间隔翻倍，直到达到上限
            int current = top.get();
            int limit = isMQType()?1024:512;
            if (current >= limit) {
                return true;
            }
            while (!top.compareAndSet(current, current + current)) {
                current = top.get();
            }
            return true;
        }
    }

    /**
     * Removing every account's entry makes the next dataArrived call run init again, which
     * schedules a new job for that account.
     */
    static void clearCollection() {
        intervals.clear();
    }

}
