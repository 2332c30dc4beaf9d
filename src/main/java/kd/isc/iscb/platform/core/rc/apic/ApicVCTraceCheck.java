/*
 * Reports how many enabled value-conversion API records have fdisable_trace set to '1', as an
 * informational item. check runs the class query through the inherited query method.
 * getViewDetailParams opens the isc_apic_by_vc view and ignores resultId. calcRiskInfo fills in
 * the suggestion and description only when totalCount is nonzero.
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

public class ApicVCTraceCheck implements RiskHandler {
    /**
     * Rows count only when fdisable_trace and fenable both equal the string '1' and a zh_CN name
     * row exists.
     */
    private static final String sql = "select A.fid,A.fnumber,L.fname from t_iscb_apic_by_vc A inner join t_iscb_apic_by_vc_L  L on A.fid=L.fid  where L.flocaleid='zh_CN' and A.fdisable_trace='1' and A.fenable='1'";
    @Override
    public List<CheckResult> check(RiskItem riskItem) {
        return query(sql, riskItem);
    }

    @Override
    public Map<String, Object> getViewDetailParams(String resultId) {
        return Util.getViewDetailParams("showView", "isc_apic_by_vc");
    }

    @Override
    public RiskInfo calcRiskInfo(int totalCount, int riskCount) {
        RiskInfo riskInfo = new RiskInfo();
        // A total of 0 returns an empty RiskInfo. Otherwise the rank is always NoSuggestion, even
        // when riskCount is 0.
        if (totalCount != 0) {
            riskInfo.setRiskRank(RiskRank.NoSuggestion);
            // The help link comes from UrlUtil key ApicDcSchemaTraceCheck_1.
            riskInfo.setSuggestion(String.format(ResManager.loadKDString("业务调用追溯：%1$s", "ApicVCTraceCheck_3", "isc-iscb-platform-core"), UrlUtil.getValues("ApicDcSchemaTraceCheck_1")));
            riskInfo.setResultDesc(String.format(ResManager.loadKDString("值转换规则转API总数【%1$s】，追溯按钮已开启数【%2$s】", "ApicVCTraceCheck_2", "isc-iscb-platform-core"),totalCount,riskCount));
        }
        return riskInfo;
    }
}
