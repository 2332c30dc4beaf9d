/*
 * Flags enabled script API definitions in t_iscb_apic_script whose fauth_required column is '1'.
 * check runs the fixed query via RiskHandler's query method, calcRiskInfo builds a localized
 * summary and an authorization help link from the counts it receives, and getViewDetailParams
 * returns one fixed target.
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

public class ApicScriptAuthCheck implements RiskHandler {

    /**
     * The inner join needs a zh_CN row in t_iscb_apic_script_L, and the flags are compared as
     * strings.
     */
    private static final String sql = "select A.fid,A.fnumber,L.fname from t_iscb_apic_script A inner join  t_iscb_apic_script_L L on A.fid=L.fid where L.flocaleid='zh_CN' and A.fauth_required='1' and A.fenable='1'";

    @Override
    public List<CheckResult> check(RiskItem riskItem) {
        return query(sql, riskItem);
    }

    @Override
    public Map<String, Object> getViewDetailParams(String id) {
        // The same isc_apic_script view opens for every id.
        return Util.getViewDetailParams("showView", "isc_apic_script");
    }

    @Override
    public RiskInfo calcRiskInfo(int total, int numberOfRisks) {
        RiskInfo riskInfo = new RiskInfo();
        // When total is 0 the method returns the RiskInfo without rank or text.
        if (total != 0) {
            riskInfo.setRiskRank(RiskRank.NoSuggestion);
            // The link comes from the key that is shared with the meta-data and service-flow auth
            // checks.
            String url = UrlUtil.getValues("ApicDcSchemaAuthCheck_1");
            String suggestion = ResManager.loadKDString("API授权使用说明：%1$s", "ApicScriptAuthCheck_3", "isc-iscb-platform-core");
            riskInfo.setSuggestion(String.format(suggestion, url));
            String resultDesc = ResManager.loadKDString("自定义API总数【%1$s】，授权按钮已开启数【%2$s】", "ApicScriptAuthCheck_2", "isc-iscb-platform-core");
            // For total 9 and numberOfRisks 2, the text shows 【9】 and then 【2】.
            riskInfo.setResultDesc(String.format(resultDesc, total, numberOfRisks));
        }
        return riskInfo;
    }
}
