/*
 * Finds enabled service-flow API definitions in t_iscb_apic_by_sf whose fauth_required is '1'.
 * check hands the fixed query to RiskHandler's query method, calcRiskInfo produces the localized
 * summary with an authorization help link from the two counts it receives, and getViewDetailParams
 * returns one fixed view target.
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

public class ApicSFAuthCheck implements RiskHandler {

    /**
     * Each row needs a zh_CN name in t_iscb_apic_by_sf_L to pass the inner join; the flags are
     * matched as the strings '1'.
     */
    private static final String sql = "select A.fid,A.fnumber,L.fname from t_iscb_apic_by_sf A inner join t_iscb_apic_by_sf_L L on A.fid=L.fid   where L.flocaleid='zh_CN' and A.fauth_required='1' and A.fenable='1'";

    @Override
    public List<CheckResult> check(RiskItem riskItem) {
        return query(sql, riskItem);
    }

    @Override
    public Map<String, Object> getViewDetailParams(String id) {
        // The id is ignored; every row opens isc_apic_by_sf.
        return Util.getViewDetailParams("showView", "isc_apic_by_sf");
    }

    @Override
    public RiskInfo calcRiskInfo(int total, int numberOfRisks) {
        RiskInfo riskInfo = new RiskInfo();
        // If total is 0, no rank or text is set.
        if (total != 0) {
            riskInfo.setRiskRank(RiskRank.NoSuggestion);
            // This shares the ApicDcSchemaAuthCheck_1 link key with the meta-data and script auth
            // checks.
            String url = UrlUtil.getValues("ApicDcSchemaAuthCheck_1");
            String suggestion = ResManager.loadKDString("API授权使用说明：%1$s", "ApicSFAuthCheck_3", "isc-iscb-platform-core");
            riskInfo.setSuggestion(String.format(suggestion, url));
            String resultDesc = ResManager.loadKDString("服务流程转API总数【%1$s】，授权按钮已开启数【%2$s】", "ApicSFAuthCheck_2", "isc-iscb-platform-core");
            // For example, total 6 and numberOfRisks 6 yield 【6】 in both brackets.
            riskInfo.setResultDesc(String.format(resultDesc, total, numberOfRisks));
        }
        return riskInfo;
    }
}
