/*
 * Finds enabled data-integration triggers that no notification object refers to, and recommends
 * configuring notifications for them. check feeds the SQL to the interface's query method.
 * calcRiskInfo looks only at the count of such triggers, and detail views open the
 * isc_data_copy_trigger form in showView mode.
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

public class DataCopyTriggerNoMsgCheck implements RiskHandler {

    /**
     * Keeps enabled triggers (fenable '1') that have a zh_CN name row and whose id is absent from
     * every ftrigger value returned by the subquery over notification objects.
     */
    private static final String sql =
            "select A.fid,A.fnumber,L.fname from t_isc_data_copy_trigger A inner join t_isc_data_copy_trigger_L L on "+
                    "        A.fid=L.fid  where L.flocaleid='zh_CN' and A.fenable='1' and A.fid NOT IN (" +
                    "            select B.ftrigger  from t_isc_msg_notification C right join t_isc_msg_object B on C.fid=B.fid)";

    @Override
    public List<CheckResult> check(RiskItem item) {
        return query(sql, item);
    }

    @Override
    public Map<String, Object> getViewDetailParams(String id) {
        // The id is not used, so the view target is the same for every row.
        return Util.getViewDetailParams("showView", "isc_data_copy_trigger");
    }

    @Override
    public RiskInfo calcRiskInfo(int all, int count) {
        RiskInfo ri = new RiskInfo();

        // A plain else is used here, so any count that is not positive, including a negative one,
        // rates Normal.
        if (count > 0) {
            ri.setRiskRank(RiskRank.Recommend);
            // The link is looked up under UrlUtil key DataCopyTriggerMsgStateCheck_0, the same key
            // the notification-state check uses.
            ri.setSuggestion(ResManager.loadKDString("建议配置并启用集成通知，可实现对系统启动方案运行情况的监控，即一旦方案运行成功/失败，用户可以得到通知。", "DataCopyTriggerNoMsgCheck_4", "isc-iscb-platform-core", new Object[0]) + '\n' + String.format(ResManager.loadKDString("数据集成通知：%1$s", "DataCopyTriggerNoMsgCheck_5", "isc-iscb-platform-core", new Object[0]), UrlUtil.getValues("DataCopyTriggerMsgStateCheck_0")));
            // The description reports the count of enabled triggers that have no notification.
            ri.setResultDesc(String.format(ResManager.loadKDString("未配置数据集成通知的启用状态下启动方案数量【%s】", "DataCopyTriggerNoMsgCheck_6", "isc-iscb-platform-core", new Object[0]), count));
        } else {
            ri.setRiskRank(RiskRank.Normal);
            ri.setSuggestion("/");
            ri.setResultDesc(ResManager.loadKDString("启用状态下的启动方案均配置数据集成通知", "DataCopyTriggerNoMsgCheck_3", "isc-iscb-platform-core", new Object[0]));
        }
        return ri;
    }
}
