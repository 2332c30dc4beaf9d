/*
 * Counts enabled script API definitions whose fnot_publish column is '0'. check gives the fixed
 * query to the query method inherited from RiskHandler, calcRiskInfo formats the two counts it is
 * handed with an introduction link, and getViewDetailParams sends each detail request to one form.
 */
package kd.isc.iscb.platform.core.rc.apic;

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

public class ApicScriptPublishCheck implements RiskHandler {

    /**
     * Definitions without a zh_CN row in t_iscb_apic_script_L fall out of the inner join.
     */
    private static final String sql = "select A.fid,A.fnumber,L.fname from t_iscb_apic_script A inner join  t_iscb_apic_script_L L on A.fid=L.fid where L.flocaleid='zh_CN' and A.fnot_publish='0' and A.fenable='1'";

    @Override
    public List<CheckResult> check(RiskItem riskItem) {
        return query(sql, riskItem);
    }

    @Override
    public Map<String, Object> getViewDetailParams(String id) {
        // id is ignored, so no single row is preselected by this method.
        return Util.getViewDetailParams("showView", "isc_apic_script");
    }

    @Override
    public RiskInfo calcRiskInfo(int total, int numberOfRisks) {
        RiskInfo riskInfo = new RiskInfo();
        // A zero total means no rank, suggestion or description is set.
        if (total != 0) {
            riskInfo.setRiskRank(RiskRank.NoSuggestion);
            // Only this check reads the ApicScriptPublishCheck_1 link key.
            String url = UrlUtil.getValues("ApicScriptPublishCheck_1");
            String suggestion = ResManager.loadKDString("自定义API介绍：%1$s", "ApicScriptPublishCheck_4", "isc-iscb-platform-core");
            riskInfo.setSuggestion(String.format(suggestion, url));
            String resultDesc = ResManager.loadKDString("自定义API总数【%1$s】，已发布开放平台数【%2$s】", "ApicScriptPublishCheck_2", "isc-iscb-platform-core");
            // Total 12 and numberOfRisks 5 give 【12】 and 【5】 in the two slots.
            riskInfo.setResultDesc(String.format(resultDesc, total, numberOfRisks));
        }
        return riskInfo;
    }
}
