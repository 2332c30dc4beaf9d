/*
 * Flags enabled meta-data API definitions whose fauth_required column is '1'. check passes the
 * fixed query to the query method inherited from RiskHandler, calcRiskInfo turns the two counts it
 * receives into a localized summary plus a help link, and getViewDetailParams sends every detail
 * view to one form.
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

public class ApicMetaAuthCheck implements RiskHandler {

    /**
     * The inner join keeps only definitions that have a zh_CN row in the _L table; the flags are
     * compared as the strings '1'.
     */
    private static final String sql = "select A.fid,A.fnumber,L.fname from t_iscb_apic_by_meta_data A inner join  t_iscb_apic_by_meta_data_L L on A.fid=L.fid where L.flocaleid='zh_CN' and A.fauth_required='1' and A.fenable='1'";

    @Override
    public List<CheckResult> check(RiskItem riskItem) {
        return query(sql, riskItem);
    }

    @Override
    public Map<String, Object> getViewDetailParams(String id) {
        // The id is ignored, so every row opens isc_apic_by_meta_schema.
        return Util.getViewDetailParams("showView", "isc_apic_by_meta_schema");
    }

    @Override
    public RiskInfo calcRiskInfo(int total, int numberOfRisks) {
        RiskInfo riskInfo = new RiskInfo();
        // With total 0 nothing is set, and the caller gets a RiskInfo that holds only its
        // defaults.
        if (total != 0) {
            riskInfo.setRiskRank(RiskRank.NoSuggestion);
            // The link is read under the same key that the service-flow and script authorization
            // checks use.
            String url = UrlUtil.getValues("ApicDcSchemaAuthCheck_1");
            String suggestion = ResManager.loadKDString("API授权使用说明：%1$s", "ApicMetaAuthCheck_3", "isc-iscb-platform-core");
            riskInfo.setSuggestion(String.format(suggestion, url));
            String resultDesc = ResManager.loadKDString("集成对象转API总数【%1$s】，授权按钮已开启数【%2$s】", "ApicMetaAuthCheck_2", "isc-iscb-platform-core");
            // Total 5 and numberOfRisks 2 fill the brackets as 【5】 and 【2】.
            riskInfo.setResultDesc(String.format(resultDesc, total, numberOfRisks));
        }
        return riskInfo;
    }
}
