/*
 * Replaces table-based cleaning by handing a raw ISCB connection to EventBindingUtil, which
 * removes event binding logs older than keepDays. The connection is opened at the start of
 * cleanTable, and the finally block closes it on every path.
 */
package kd.isc.iscb.platform.core.dc.log.cleaner;

import java.sql.Connection;

import kd.bos.db.tx.TX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.dc.log.CleanStatus;
import kd.isc.iscb.platform.core.dc.log.LogDataBaseCleaner;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.db.DbUtil;

/**
 * 事件绑定日志清理
 */
public class EventBindLogDataCleaner extends LogDataBaseCleaner {
    private static final Log logger = LogFactory.getLog(EventBindLogDataCleaner.class);
    /**
     * Returns the removed count, or logs a warning and returns 0 on any exception. ALL passes null
     * as the last argument and SUCCESS_ONLY passes "success". Any other status makes no removal
     * call and still logs a count of 0.
     */
    @Override
    public int cleanTable(int keepDays, CleanStatus cleanStatus){
        Connection cn = TX.__getConnection("ISCB", false);
        try {
            int eventCount = 0;
            if (cleanStatus == CleanStatus.ALL){
                eventCount = EventBindingUtil.removeLog(cn, keepDays, null);
            }else if (cleanStatus == CleanStatus.SUCCESS_ONLY){
                eventCount = EventBindingUtil.removeSelfSuccessLog(cn, keepDays,"success");
            }
            logger.info(String.format("集成云日志清理完成, %d条事件触发日志", eventCount));
            return eventCount;
        } catch (Exception e) {
            logger.warn("集成服务云日志清理发生异常", e);
        } finally {
            DbUtil.close(cn, true);
        }
        return 0;
    }
}
