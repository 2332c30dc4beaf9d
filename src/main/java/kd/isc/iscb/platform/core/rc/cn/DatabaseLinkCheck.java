/*
 * Finds connection configurations whose state is 'F' and rates them as critical. The detail view
 * for each result opens isc_database_link. calcRiskInfo rates the check only from riskCount, which
 * makes it Critical above zero and Normal at exactly zero.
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

public class DatabaseLinkCheck implements RiskHandler {
    // 连接配置状态异常
    public static final String sql = "select A.fid,A.fnumber,L.fname from t_isc_database_link A inner join t_isc_database_link_L L on A.fid=L.fid  where L.flocaleid='zh_CN' and A.fstate='F'";

    @Override
    public List<CheckResult> check(RiskItem riskItem) {
        return query(sql, riskItem);
    }

    @Override
    public RiskInfo calcRiskInfo(int totalCount, int riskCount) {
        RiskInfo riskInfo = new RiskInfo();
        if (riskCount > 0) {
            riskInfo.setRiskRank(RiskRank.Critical);
            // The first line joins the parts with "\n". The third step and the help link share one
            // resource string, DatabaseLinkCheck_9, so they appear on the same line.
            riskInfo.setSuggestion(ResManager.loadKDString("连接配置状态异常,将导致所有相关的集成方案无法执行成功，需尽快解决。", "DatabaseLinkCheck_3", "isc-iscb-platform-core")+"\n"
                    +ResManager.loadKDString("1、请检查连接配置信息是否更新", "DatabaseLinkCheck_4", "isc-iscb-platform-core")+"\n"
                    +ResManager.loadKDString("2、请测试相关连接配置", "DatabaseLinkCheck_5", "isc-iscb-platform-core")+"\n"
                    +String.format(ResManager.loadKDString("3、请部署相关连接配置 常见连接配置问题汇总：%1$s", "DatabaseLinkCheck_9", "isc-iscb-platform-core"), UrlUtil.getValues("DatabaseLinkCheck_1")));
            // For example, riskCount 5 gives a description ending in 【5】.
            riskInfo.setResultDesc(String.format(ResManager.loadKDString("异常状态的连接配置 【%s】", "DatabaseLinkCheck_7", "isc-iscb-platform-core"), riskCount));
        } else if (riskCount == 0) {
            riskInfo.setRiskRank(RiskRank.Normal);
            riskInfo.setSuggestion("/");
            riskInfo.setResultDesc(ResManager.loadKDString("连接配置状态全部正常", "DatabaseLinkCheck_2", "isc-iscb-platform-core"));
        }
        return riskInfo;
    }

    /**
     * Unlike the other checks here, this one passes resultId on to Util, so the view is tied to
     * the selected result record.
     */
    @Override
    public Map<String, Object> getViewDetailParams(String resultId) {
        return Util.getViewDetailParams("showView", "isc_database_link", resultId);
    }
}
