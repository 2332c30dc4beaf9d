/*
 * Finds enabled data-integration-to-API schemas whose fdisable_trace flag is '1' by passing a
 * fixed SQL to the inherited query method. For any nonzero total it reports a no-suggestion result
 * pointing at the business-call trace guide. Detail views open on the schema entity regardless of
 * the selected record.
 */
package kd.isc.iscb.platform.core.rc.apic;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.UrlUtil;
import kd.isc.iscb.platform.core.rc.CheckResult;
import kd.isc.iscb.platform.core.rc.EntityEnum;
import kd.isc.iscb.platform.core.rc.RiskHandler;
import kd.isc.iscb.platform.core.rc.RiskInfo;
import kd.isc.iscb.platform.core.rc.RiskItem;
import kd.isc.iscb.platform.core.rc.RiskRank;
import kd.isc.iscb.platform.core.rc.Util;

/**
 * 业务调用跟踪
 */
public class ApicDcSchemaTraceCheck implements RiskHandler {

    /**
     * Same join and zh_CN locale filter as the other schema checks. Only the flag column differs,
     * fdisable_trace='1' here, combined with fenable='1'.
     */
    private static final String sql = "select A.fid,A.fnumber,L.fname from t_iscb_apic_by_dc_schema A " +
            "inner join t_iscb_apic_by_dc_schema_L L  on A.fid=L.fid  where L.flocaleid='zh_CN' and A.fdisable_trace='1' " +
            "and A.fenable='1'";

    @Override
    public List<CheckResult> check(RiskItem riskItem) {
        return query(sql, riskItem);
    }

    @Override
    public Map<String, Object> getViewDetailParams(String id) {
        return Util.getViewDetailParams("showView", EntityEnum.isc_apic_by_dc_schema.toString());
    }

    @Override
    public RiskInfo calcRiskInfo(int totalCount, int riskCount) {
        RiskInfo riskInfo = new RiskInfo();
        // A zero total leaves rank, suggestion and description unset. The link key
        // ApicDcSchemaTraceCheck_1 is also the one ApicDcTriggerTraceCheck looks up.
        if (totalCount != 0) {
            riskInfo.setRiskRank(RiskRank.NoSuggestion);
            riskInfo.setSuggestion(String.format(ResManager.loadKDString("业务调用追溯：%1$s", "ApicDcSchemaTraceCheck_4",
                    "isc-iscb-platform-core", new Object[0]), UrlUtil.getValues("ApicDcSchemaTraceCheck_1")));
            // %1$s takes totalCount and %2$s takes riskCount, so arguments must stay in this
            // order.
            riskInfo.setResultDesc(String.format(ResManager.loadKDString("数据集成转API总数【%1$s】，追溯按钮已开启数【%2$s】",
                    "ApicDcSchemaTraceCheck_2",
                    "isc-iscb-platform-core", new Object[0]), totalCount, riskCount));
        }
        return riskInfo;
    }
}
