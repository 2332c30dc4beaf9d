/*
 * Selects enabled script API definitions whose fdisable_trace column is '1'. check executes the
 * fixed query through RiskHandler's query method, calcRiskInfo turns the counts it receives into a
 * localized description with a trace help link, and getViewDetailParams opens the same form for
 * every row.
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

public class ApicScriptTraceCheck implements RiskHandler {

    /**
     * The inner join keeps only definitions that have a zh_CN name row, and the flags are matched
     * as the string '1'.
     */
    private static final String sql = "select A.fid,A.fnumber,L.fname from t_iscb_apic_script A inner join t_iscb_apic_script_L L on A.fid=L.fid where L.flocaleid='zh_CN' and A.fdisable_trace='1' and A.fenable='1'";

    @Override
    public List<CheckResult> check(RiskItem riskItem) {
        return query(sql, riskItem);
    }

    @Override
    public Map<String, Object> getViewDetailParams(String id) {
        // The id is never read, so every row opens isc_apic_script.
        return Util.getViewDetailParams("showView", "isc_apic_script");
    }

    @Override
    public RiskInfo calcRiskInfo(int total, int numberOfRisks) {
        RiskInfo riskInfo = new RiskInfo();
        // With total 0 the RiskInfo comes back with nothing set.
        if (total != 0) {
            riskInfo.setRiskRank(RiskRank.NoSuggestion);
            // All three trace checks here share this link key.
            String url = UrlUtil.getValues("ApicDcSchemaTraceCheck_1");
            String suggestion = ResManager.loadKDString("业务调用追溯：%1$s", "ApicScriptTraceCheck_3", "isc-iscb-platform-core");
            riskInfo.setSuggestion(String.format(suggestion, url));
            String resultDesc = ResManager.loadKDString("自定义API总数【%1$s】，追溯按钮已开启数【%2$s】", "ApicScriptTraceCheck_2", "isc-iscb-platform-core");
            // For total 2 and numberOfRisks 1, the text has 【2】 as the total and 【1】 as the count.
            riskInfo.setResultDesc(String.format(resultDesc, total, numberOfRisks));
        }
        return riskInfo;
    }
}
