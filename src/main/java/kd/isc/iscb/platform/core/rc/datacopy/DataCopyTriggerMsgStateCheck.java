/*
 * Finds data-integration notifications whose fstate is '0' and recommends enabling them. check
 * runs the SQL through the interface's query method with the risk item. calcRiskInfo rates only
 * the count and ignores the total, and detail views open the isc_message_notification list.
 */
package kd.isc.iscb.platform.core.rc.datacopy;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.UrlUtil;
import kd.isc.iscb.platform.core.rc.CheckResult;
import kd.isc.iscb.platform.core.rc.RiskHandler;
import kd.isc.iscb.platform.core.rc.RiskInfo;
import kd.isc.iscb.platform.core.rc.RiskItem;
import kd.isc.iscb.platform.core.rc.RiskRank;
import kd.isc.iscb.platform.core.rc.Util;

public class DataCopyTriggerMsgStateCheck implements RiskHandler {
    /**
     * distinct collapses the duplicate rows that appear when one notification matches several
     * t_isc_msg_object rows on fid. Because the WHERE clause tests C.fstate, rows with no matching
     * notification are dropped despite the right join.
     */
    private static final String sql = "select  distinct C.fid,C.fnumber,C.fname from t_isc_msg_notification C right join t_isc_msg_object B on C.fid=B.fid where C.fstate='0'";

    @Override
    public List<CheckResult> check(RiskItem item) {
        return query(sql, item);
    }

    @Override
    public Map<String, Object> getViewDetailParams(String id) {
        // Uses showList, unlike the scheme checks that use showView; the id is ignored.
        return Util.getViewDetailParams("showList", "isc_message_notification");
    }

    @Override
    public RiskInfo calcRiskInfo(int all, int count) {
        RiskInfo ri = new RiskInfo();
        if (count > 0) {
            // Any nonzero count gives Recommend, with no percentage tiers.
            ri.setRiskRank(RiskRank.Recommend);
            // The advice text and the link line are joined with a newline character.
            ri.setSuggestion(ResManager.loadKDString("建议配置并启用数据集成通知，可实现对系统启动方案运行情况的监控，即一旦方案运行成功/失败，用户可以得到通知。", "DataCopyTriggerMsgStateCheck_4", "isc-iscb-platform-core", new Object[0]) + '\n' + String.format(ResManager.loadKDString("数据集成通知：%1$s", "DataCopyTriggerMsgStateCheck_5", "isc-iscb-platform-core", new Object[0]), UrlUtil.getValues("DataCopyTriggerMsgStateCheck_0")));
            // Only the count of disabled notifications is shown; the total is not used.
            ri.setResultDesc(String.format(ResManager.loadKDString("数据集成通知未启用数量【%s】", "DataCopyTriggerMsgStateCheck_6", "isc-iscb-platform-core", new Object[0]), count));
        } else if (count == 0) {
            ri.setRiskRank(RiskRank.Normal);
            ri.setSuggestion("/");
            ri.setResultDesc(ResManager.loadKDString("所有数据集成通知均已启用", "DataCopyTriggerMsgStateCheck_3", "isc-iscb-platform-core", new Object[0]));
        }
        return ri;
    }
}
