/*
 * Counts enabled service-flow API definitions whose fnot_publish column is '0'. check runs the
 * fixed query through the query method from RiskHandler, calcRiskInfo turns the counts it is given
 * into a localized description and an introduction link, and getViewDetailParams directs every
 * detail view to one form.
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

public class ApicSFPublishCheck implements RiskHandler {

    /**
     * The inner join on the zh_CN row of t_iscb_apic_by_sf_L means a definition without that
     * localized name is never counted.
     */
    private static final String sql = "select A.fid,A.fnumber,L.fname from t_iscb_apic_by_sf A inner join t_iscb_apic_by_sf_L L on A.fid=L.fid   where L.flocaleid='zh_CN' and A.fnot_publish='0' and A.fenable='1'";

    @Override
    public List<CheckResult> check(RiskItem riskItem) {
        return query(sql, riskItem);
    }

    @Override
    public Map<String, Object> getViewDetailParams(String id) {
        // id is not read; every row opens the same view.
        return Util.getViewDetailParams("showView", "isc_apic_by_sf");
    }

    @Override
    public RiskInfo calcRiskInfo(int total, int numberOfRisks) {
        RiskInfo riskInfo = new RiskInfo();
        // With a zero total the RiskInfo is returned unset.
        if (total != 0) {
            riskInfo.setRiskRank(RiskRank.NoSuggestion);
            String url = UrlUtil.getValues("ApicSFPublishCheck_1");
            String suggestion = ResManager.loadKDString("服务流程转API介绍：%1$s", "ApicSFPublishCheck_4", "isc-iscb-platform-core");
            riskInfo.setSuggestion(String.format(suggestion, url));
            String resultDesc = ResManager.loadKDString("服务流程转API总数【%1$s】，已发布开放平台数【%2$s】", "ApicSFPublishCheck_2", "isc-iscb-platform-core");
            // For total 10 and numberOfRisks 7, %1$s becomes 10 and %2$s becomes 7.
            riskInfo.setResultDesc(String.format(resultDesc, total, numberOfRisks));
        }
        return riskInfo;
    }
}
