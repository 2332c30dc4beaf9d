/*
 * Periodically tests every isc_database_link record, writes the state back when it changes and
 * raises a HUB event for each change. run defers to the master node, and runJob performs one pass
 * and then reschedules. executeTestLinks compares the stored state with the test outcome, so only
 * transitions are saved and published. Unchanged links are only logged.
 */
package kd.isc.iscb.platform.core.dc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ischub.EventUtil;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.task.Task;
import kd.isc.iscb.platform.core.util.DblinkMessageUtil;
import kd.isc.iscb.util.dt.D;

/**
 * 周期检测数据库连接配置链接状态
 *
 */
public class DataBaseLinkStateMonitor implements Task {

    private static Log logger = LogFactory.getLog(DataBaseLinkStateMonitor.class);

    private String id;

    DataBaseLinkStateMonitor(String accountId) {
        this.id = "M:" + accountId;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void run() {
        // Non-master nodes do no work and check again after a delay of 60, so the pass runs on
        // whichever node is master at that time.
        if (!JobEngine.isMaster()) {            //仅主节点执行
            ScheduleManager.submit(this, 60);
            return;
        }
        runJob();
    }

    private void runJob() {
        try {
            logger.warn("开始执行连接配置检测。");
            this.executeTestLinks();
        } finally {
            ScheduleManager.submit(this, 60 * 15);
        }
    }

    /**
     * 检测所有连接
     */
    public void executeTestLinks() {
        DynamicObject[] dataBaseLinks = BusinessDataServiceHelper.load("isc_database_link", "id,state,number", new QFilter[]{});
        for (DynamicObject dataBaseLink : dataBaseLinks) {
            // State starts as S and becomes F on any Throwable from the test. A failure also sends
            // a message and keeps the error for the HUB event.
            String state = "S";
            DynamicObject dblink = BusinessDataServiceHelper.loadSingle(dataBaseLink.getLong("id"),
                    "isc_database_link");
            Throwable error = null;
            try {
                ConnectionManager.test(D.l(dataBaseLink.getPkValue()));
            } catch (Throwable e) {
                state = "F";
                //发送消息
                DblinkMessageUtil.checkAndSendMessage(dblink, e);
                error = e;
            }
            // Example: a link stored as F that now tests fine has S saved and a valid event
            // raised. A link stored as F that fails again is only logged.
            if (!state.equals(dataBaseLink.getString("state"))) {
                logger.info("连接【" + dataBaseLink.getString("number") + "】当前状态：" + state + ",上次状态："
                        + dataBaseLink.getString("state") + ",触发HUB事件");
                dataBaseLink.set("state", state);
                // 当状态变化的,保存数据库状态
                SaveServiceHelper.update(dataBaseLink);
                // 触发HUB事件
                saveHubEvent(state, dblink, error);
            } else {
                // 状态没有变化,忽略HUB事件
                logger.info("连接【" + dataBaseLink.getString("number") + "】状态" + dataBaseLink.getString("state")
                        + ",没发生变化，故忽略HUB事件");
            }
        }
    }

    /**
     * 保存集成云HUB事件
     */
    private void saveHubEvent(String state, DynamicObject dblink, Throwable error) {
        // Publishing failures are logged and swallowed, so a bad event does not stop the loop over
        // the remaining links.
        try {
            String action = "S".equals(state) ? "valid" : "invalid";
            EventUtil.saveDsTriggerEventLog(action, dblink, error);
        } catch (Throwable e) {
            logger.error("保存集成云HUB事件失败:", e);
        }
    }

}
