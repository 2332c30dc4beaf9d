/*
 * Runs a recurring background job that counts failed events for each event database link and saves
 * the totals. createCountEventJob submits the first instance under a distributed lock. run
 * executes only on the master node and resubmits itself every three hours. execute walks the links
 * from EventFailTotalUtil and calls handleEachConnection for each one to query and save a failure
 * total per DAYSBEFORE window.
 */
package kd.isc.iscb.platform.core.log;

import java.security.SecureRandom;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.StringUtil;

public class CountFailedEventJob implements Job {

    private static Log logger = LogFactory.getLog(CountFailedEventJob.class);
    /**
     * A fixed owner id hashed from a constant string, so every node computes the same value for
     * the lock path and the existence check.
     */
    private static final long id = Math.abs(Hash.mur("CountFailedEventJob"));
    /**
     * Look-back windows in days; each link gets one saved total per window.
     */
    private static final List<Integer> DAYSBEFORE = Arrays.asList(1, 7);
    public static final JobFactory FACTORY = new CountFailedEventJobFactory();
    private String param;
    private String title;
    
    public static void createCountEventJob() {
        long ownerId = id;
        try(DLock lock = DLock.create("/isc/iscb/eventcount/" + ownerId).fastMode()){
            // A job is submitted only when none exists for this owner and the lock is acquired, so
            // concurrent callers do not both submit while one holds the lock.
            if(!JobEngine.existsJobWithOwnerId(ownerId) && lock.tryLock()) {
                // The first run starts 300000 ms (five minutes) plus 0 to 2999 ms of random delay
                // from now.
                Timestamp delay = new Timestamp(System.currentTimeMillis() + (300000 + (new SecureRandom()).nextInt(3000)));
                JobEngine.submit(new CountFailedEventJob("Event Statistics Task", D.s(ownerId)), delay);
            }
        }

    }

    @Override
    public long getOwnerId() {
        return id;
    }

    @Override
    public void run() {
        // Non-master nodes return before the finally block, so they never reschedule; only the
        // master keeps the chain going.
        if(!JobEngine.isMaster()){
            return;
        }
        try{
            execute();
        }catch(Exception e){
            logger.warn("执行异步刷新事件触发失败汇总任务失败:",e);
        }finally{
            // Rescheduled 10800000 ms (three hours) later even when execute threw, so one failure
            // does not stop the cycle.
            Timestamp nextTime = new Timestamp(System.currentTimeMillis() + 10800000L);
            JobEngine.submit(this, nextTime);
        }
    }

    /**
     * 统计事件失败数量总数，3小时执行一次。
     */
    public static void execute() {
        List<Map<String,Object>> dbLinkList = EventFailTotalUtil.getEventDbLinkList();
        for(Map<String,Object> dbLink : dbLinkList){
            long linkId = D.l(dbLink.get("fid"));
            String dbType = D.s(dbLink.get("fdatabase_type"));
            handleEachConnection(linkId,dbType);
        }
    }

    /**
     * 针对每个连接分别处理
     */
    public static void handleEachConnection(long linkId, String dbType) {
        ConnectionWrapper cn = null;
        // Paired with popResLicense in finally, so it is undone on every path.
        ConnectionManager.pushResLicense(true);
        try {
            String iscHub =  EventFailTotalUtil.getIscHub(linkId, dbType);
            cn = ConnectionManager.getConnection(D.l(linkId));
            for (int i = 0; i < DAYSBEFORE.size(); i++) {
                Integer daysBefore = DAYSBEFORE.get(i);
                // Example: with windows 1 and 7, two totals are saved for each link.
                int failTotal = EventFailTotalUtil.queryTotal(cn, iscHub, daysBefore);
                EventFailTotalUtil.saveEventLogTotal(linkId, dbType, daysBefore, failTotal);
            }
        } catch (Throwable e) {
            // Any Throwable, including a failure to connect, is saved as a failure entry with -1
            // and the cascaded message; totals already saved for earlier windows remain, and
            // execute moves on to the next link.
            EventFailTotalUtil.saveEventLogFail(linkId, dbType, -1, StringUtil.getCascadeMessage(e));
        }finally {
            ConnectionManager.popResLicense();
            ConnectorUtil.close(cn);
        }
    }
    
    @Override
    public String getParam() {
        return param;
    }
    
    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public JobFactory getFactory() {
        return FACTORY;
    }
    
    public CountFailedEventJob(String title, String param){
        super();
        this.title = title;
        this.param = param;
    }
}
