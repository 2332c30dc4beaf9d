/*
 * Flags link-exception notifications whose state is '0', which the result text reports as not
 * enabled. check runs the fixed SQL through the handler's query helper. getViewDetailParams points
 * every result to the notification list. calcRiskInfo turns the flagged count into a rank, a
 * suggestion and a description.
 */
package kd.isc.iscb.platform.core.rc.cn;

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

/**
 * 检查连接异常通知状态
 */
public class LinkMessageStateCheck implements RiskHandler {

    /**
     * The left join keeps a notification even when its link row is absent, in which case fnumber
     * is null; fname here is the message title, not a link name.
     */
    public static final String sql = "select A.fid,B.fnumber,A.fmsg_title as fname from t_isc_link_notification A  left join t_isc_database_link B on A.fdblink=B.fid where A.fstate='0'";

    @Override
    public List<CheckResult> check(RiskItem riskItem) {
        return query(sql, riskItem);
    }

    @Override
    public Map<String, Object> getViewDetailParams(String resultId) {
        // resultId is ignored, so each flagged row opens the same list rather than a single
        // record.
        return Util.getViewDetailParams("showList", "isc_link_notification");
    }

    @Override
    public RiskInfo calcRiskInfo(int totalCount, int riskCount) {
        RiskInfo riskInfo = new RiskInfo();
        // Only riskCount is read. A negative value fits neither branch, so the RiskInfo comes back
        // with its constructor defaults.
        if (riskCount > 0) {
            riskInfo.setRiskRank(RiskRank.Recommend);
            riskInfo.setSuggestion((ResManager.loadKDString("连接异常通知只有在启用状态时才可生效，建议启用通知。", "LinkMessageStateCheck_3", "isc-iscb-platform-core")) + "\n"
                    + String.format(ResManager.loadKDString("连接异常通知配置介绍：%1$s", "LinkMessageStateCheck_4", "isc-iscb-platform-core"), UrlUtil.getValues("LinkMessageStateCheck_1")));
            riskInfo.setResultDesc(String.format(ResManager.loadKDString("未启用的连接异常通知数 【%s】", "LinkMessageStateCheck_5", "isc-iscb-platform-core"), riskCount));
        } else if (riskCount == 0) {
            riskInfo.setRiskRank(RiskRank.Normal);
            riskInfo.setSuggestion("/");
            riskInfo.setResultDesc(ResManager.loadKDString("所有异常通知均已启用", "LinkMessageStateCheck_2", "isc-iscb-platform-core"));
        }
        return riskInfo;
    }
}
