/*
 * Selects enabled meta-data API definitions whose fdisable_trace column is '1'. check executes the
 * fixed query via the query method inherited from RiskHandler, calcRiskInfo formats the counts it
 * is given into a localized description and a trace help link, and getViewDetailParams opens one
 * fixed form for every row.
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

public class ApicMetaTraceCheck implements RiskHandler {

    /**
     * The inner join drops any definition that lacks a zh_CN row in t_iscb_apic_by_meta_data_L.
     */
    private static final String sql = "select A.fid,A.fnumber,L.fname from t_iscb_apic_by_meta_data A inner join  t_iscb_apic_by_meta_data_L L on A.fid=L.fid  where L.flocaleid='zh_CN' and A.fdisable_trace='1' and A.fenable='1'";

    @Override
    public List<CheckResult> check(RiskItem riskItem) {
        return query(sql, riskItem);
    }

    @Override
    public Map<String, Object> getViewDetailParams(String id) {
        // id is unused here; each row points to isc_apic_by_meta_schema.
        return Util.getViewDetailParams("showView", "isc_apic_by_meta_schema");
    }

    @Override
    public RiskInfo calcRiskInfo(int total, int numberOfRisks) {
        RiskInfo riskInfo = new RiskInfo();
        // When total is 0, the method returns an unfilled RiskInfo.
        if (total != 0) {
            riskInfo.setRiskRank(RiskRank.NoSuggestion);
            // This reads the same link key as the service-flow and script trace checks.
            String url = UrlUtil.getValues("ApicDcSchemaTraceCheck_1");
            String suggestion = ResManager.loadKDString("业务调用追溯：%1$s", "ApicMetaTraceCheck_3", "isc-iscb-platform-core");
            riskInfo.setSuggestion(String.format(suggestion, url));
            String resultDesc = ResManager.loadKDString("集成对象转API总数【%1$s】，追溯按钮已开启数【%2$s】", "ApicMetaTraceCheck_2", "isc-iscb-platform-core");
            // For total 4 and numberOfRisks 1, the two positional slots become 【4】 and 【1】.
            riskInfo.setResultDesc(String.format(resultDesc, total, numberOfRisks));
        }
        return riskInfo;
    }
}
