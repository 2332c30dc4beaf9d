/*
 * Risk check over data-integration-to-API schemas that require authorization. check hands a fixed
 * SQL to the inherited query method, and getViewDetailParams opens the schema entity's view.
 * calcRiskInfo turns the caller's total and risk counts into an informational result with a
 * usage-guide link.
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
 * API方案权限校验
 */
public class ApicDcSchemaAuthCheck implements RiskHandler {

    /**
     * Returns id, number and zh_CN name of enabled schemas with fauth_required='1'. Because of the
     * inner join, a schema without a zh_CN row in the _L table is not returned.
     */
    private static final String sql = "select A.fid,A.fnumber,L.fname from t_iscb_apic_by_dc_schema A " +
            "inner join t_iscb_apic_by_dc_schema_L L  on A.fid=L.fid  " +
            "where L.flocaleid='zh_CN' and A.fauth_required='1' and A.fenable='1'";

    @Override
    public List<CheckResult> check(RiskItem riskItem) {
        return query(sql, riskItem);
    }

    @Override
    public Map<String, Object> getViewDetailParams(String id) {
        // The id argument is not used, so every record gets "showView" plus the constant name
        // "isc_apic_by_dc_schema".
        return Util.getViewDetailParams("showView", EntityEnum.isc_apic_by_dc_schema.toString());
    }

    @Override
    public RiskInfo calcRiskInfo(int totalCount, int riskCount) {
        RiskInfo riskInfo = new RiskInfo();
        // With totalCount 0 the RiskInfo is returned as constructed. Otherwise, for total 8 and
        // risk 3, the description gets 【8】 and then 【3】.
        if (totalCount != 0) {
            riskInfo.setRiskRank(RiskRank.NoSuggestion);
            riskInfo.setSuggestion(String.format(ResManager.loadKDString("API授权使用说明：%1$s", "ApicDcSchemaAuthCheck_4",
                    "isc-iscb-platform-core", new Object[0]), UrlUtil.getValues("ApicDcSchemaAuthCheck_1")));
            riskInfo.setResultDesc(String.format(ResManager.loadKDString("数据集成转API总数【%1$s】，授权按钮已开启数【%2$s】",
                    "ApicDcSchemaAuthCheck_2",
                    "isc-iscb-platform-core", new Object[0]), totalCount, riskCount));
        }
        return riskInfo;
    }
}
