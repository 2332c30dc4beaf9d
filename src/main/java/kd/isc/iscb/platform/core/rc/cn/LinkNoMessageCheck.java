/*
 * Finds database links that have no entry in the link-notification table and ranks them as a
 * warning. check runs the SQL through the inherited query helper. Each result opens that link's
 * own record by its id, and calcRiskInfo builds the rank and texts from the count.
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

public class LinkNoMessageCheck implements RiskHandler {

    /**
     * The inner query keeps links that no notification references through fdblink. The outer
     * filter then excludes the types 'self', 'isc_hub' and 'DummyConnector', and only links with a
     * zh_CN name row survive the join.
     */
    public static final String sql = "select B.fid,B.fnumber,L.fname from (select A.fid,A.fnumber,A.fdatabase_type from t_isc_database_link A where A.fid not in(" +
            "    select fdblink from t_isc_link_notification)) B " +
            "    inner join t_isc_database_link_L L on B.fid=L.fid " +
            " where L.flocaleid='zh_CN' and B.fdatabase_type not in('self','isc_hub','DummyConnector')";

    @Override
    public List<CheckResult> check(RiskItem riskItem) {
        return query(sql, riskItem);
    }

    @Override
    public Map<String, Object> getViewDetailParams(String resultId) {
        // resultId is passed on, so the detail is a view of the one flagged link rather than a
        // list.
        return Util.getViewDetailParams("showView", "isc_database_link", resultId);
    }

    @Override
    public RiskInfo calcRiskInfo(int totalCount, int riskCount) {
        RiskInfo riskInfo = new RiskInfo();
        // For example, 2 links without notifications give Warn with 【2】 in the description. The
        // suggestion reuses the notification guide key used by LinkMessageStateCheck.
        if (riskCount > 0) {
            riskInfo.setRiskRank(RiskRank.Warn);
            riskInfo.setSuggestion(String.format(ResManager.loadKDString("建议为所有连接配置异常通知，以便在连接处于异常状态时能及时通知相关人员。连接异常通知配置介绍：%1$s", "LinkNoMessageCheck_2", "isc-iscb-platform-core"), UrlUtil.getValues("LinkMessageStateCheck_1")));
            riskInfo.setResultDesc(String.format(ResManager.loadKDString("未配置异常通知的连接配置数 【%s】", "LinkNoMessageCheck_3", "isc-iscb-platform-core"), riskCount));
        } else if (riskCount == 0) {
            riskInfo.setRiskRank(RiskRank.Normal);
            riskInfo.setSuggestion("/");
            riskInfo.setResultDesc(ResManager.loadKDString("所有连接配置均已配置异常通知", "LinkNoMessageCheck_1", "isc-iscb-platform-core"));
        }
        return riskInfo;
    }
}
