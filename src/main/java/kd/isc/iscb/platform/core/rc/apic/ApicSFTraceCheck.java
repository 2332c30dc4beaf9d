/*
 * Lists enabled service-flow API definitions whose fdisable_trace column is '1'. check passes the
 * fixed query to the query method inherited from RiskHandler, calcRiskInfo formats the two counts
 * it receives with a trace help link, and getViewDetailParams always names the same view.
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

public class ApicSFTraceCheck implements RiskHandler {

    /**
     * Only rows that have a zh_CN entry in the _L table are returned, because the join is an inner
     * join.
     */
    private static final String sql = "select A.fid,A.fnumber,L.fname from t_iscb_apic_by_sf A inner join t_iscb_apic_by_sf_L  L on A.fid=L.fid where L.flocaleid='zh_CN' and A.fdisable_trace='1' and A.fenable='1'";

    @Override
    public List<CheckResult> check(RiskItem riskItem) {
        return query(sql, riskItem);
    }

    @Override
    public Map<String, Object> getViewDetailParams(String id) {
        // The id argument has no effect on the result.
        return Util.getViewDetailParams("showView", "isc_apic_by_sf");
    }

    @Override
    public RiskInfo calcRiskInfo(int total, int numberOfRisks) {
        RiskInfo riskInfo = new RiskInfo();
        // A total of 0 skips every setter, so the returned RiskInfo stays at its defaults.
        if (total != 0) {
            riskInfo.setRiskRank(RiskRank.NoSuggestion);
            // This is the same trace link key used by the meta-data and script trace checks.
            String url = UrlUtil.getValues("ApicDcSchemaTraceCheck_1");
            String suggestion = ResManager.loadKDString("业务调用追溯：%1$s", "ApicSFTraceCheck_3", "isc-iscb-platform-core");
            riskInfo.setSuggestion(String.format(suggestion, url));
            String resultDesc = ResManager.loadKDString("服务流程转API总数【%1$s】，追溯按钮已开启数【%2$s】", "ApicSFTraceCheck_2", "isc-iscb-platform-core");
            // For total 3 and numberOfRisks 0, the brackets read 【3】 and 【0】.
            riskInfo.setResultDesc(String.format(resultDesc, total, numberOfRisks));
        }
        return riskInfo;
    }
}
