/*
 * Replaces table-based cleaning with a pass over stored database links whose database_type is
 * 'eas' and whose state is 'S'. Each link's connector factory is asked to remove its own logs
 * older than keepDays. Each link runs inside its own license push/pop and try block, so when one
 * link fails it is logged and the remaining links still run.
 */
package kd.isc.iscb.platform.core.dc.log.cleaner;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.dc.log.CleanStatus;
import kd.isc.iscb.platform.core.dc.log.LogDataBaseCleaner;

/**
 * 事件插件日志
 */
public class EasEventLogCleaner extends LogDataBaseCleaner {
    private static final Log logger = LogFactory.getLog(EasEventLogCleaner.class);
    /**
     * Always returns 0 whatever was removed, because the per-link counts go only to the log.
     * cleanStatus has no effect here.
     */
    @Override
    public int cleanTable(int keepDays, CleanStatus cleanStatus) {
        cleanEASEventLog(keepDays);
        return 0;
    }
    /**
     * 清EAS触发日志
     * @param keepDays 保留天数
     */
    private void cleanEASEventLog(int keepDays) {
        //获取EAS连接
        QFilter filter = new QFilter("database_type", "=", "eas").and(new QFilter("state", "=", "S"));
        // Loads only id and number, newest modifytime first, which sets the order in which the
        // links are cleaned.
        DynamicObject[] objects = BusinessDataServiceHelper.load("isc_database_link", "id,number", new QFilter[]{filter}, "modifytime desc");
        // One map serves every link: keep_days stays fixed, while isc_hub is overwritten for each
        // row before removeLogs runs.
        Map<String, Object> params = new HashMap<String,Object>(4);
        params.put("keep_days", Integer.valueOf(keepDays));
        for (DynamicObject row : objects) {
            // The push comes before the try so the finally always pops it. This keeps push and pop
            // paired even when getConnection or removeLogs throws.
            ConnectionManager.pushResLicense(true);
            try {
                long id = row.getLong("id");
                ConnectionWrapper cn = ConnectionManager.getConnection(id);
                params.put("isc_hub", ConnectorUtil.getIscHub(row));
                int count = cn.getFactory().removeLogs(cn, params);
                logger.info("清除EAS连接（" + row.getString("number") + "）的触发日志" + count + "行.");
            } catch (Exception e) {
                logger.warn("EAS连接（" + row.getString("number") + "）日志清理失败", e);
            } finally {
                ConnectionManager.popResLicense();
            }
        }
    }
}
