/*
 * Applies the authorization check to startup-scheme-to-API triggers instead of schemas. The SQL
 * reads t_iscb_apic_by_dc_trigger with its _L name table, and detail views target the trigger
 * entity. A nonzero total produces an informational NoSuggestion result carrying the API
 * authorization guide link.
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
 * 启动方案转API授权说明（授权校验）
 */
public class ApicDcTriggerAuthCheck implements RiskHandler {

    /**
     * Selects enabled triggers with fauth_required='1' that have a zh_CN name row. Triggers
     * lacking that row fall out of the inner join.
     */
    private static final String sql = "select A.fid,A.fnumber,L.fname from t_iscb_apic_by_dc_trigger A " +
            "inner join t_iscb_apic_by_dc_trigger_L L on A.fid=L.fid   " +
            "where L.flocaleid='zh_CN' and A.fauth_required='1' and A.fenable='1'";

    @Override
    public List<CheckResult> check(RiskItem riskItem) {
        return query(sql, riskItem);
    }

    @Override
    public Map<String, Object> getViewDetailParams(String id) {
        // Uses the trigger constant, so the view entity name is "isc_apic_by_dc_trigger", whatever
        // id is given.
        return Util.getViewDetailParams("showView", EntityEnum.isc_apic_by_dc_trigger.toString());
    }

    @Override
    public RiskInfo calcRiskInfo(int totalCount, int riskCount) {
        RiskInfo riskInfo = new RiskInfo();
        if (totalCount != 0) {
            riskInfo.setRiskRank(RiskRank.NoSuggestion);
            // The guide link comes from key ApicDcSchemaAuthCheck_1, the same key the schema auth
            // check reads. The text keys are ApicDcTriggerAuthCheck_4 and _2.
            riskInfo.setSuggestion(String.format(ResManager.loadKDString("API授权使用说明：%1$s", "ApicDcTriggerAuthCheck_4",
                    "isc-iscb-platform-core", new Object[0]), UrlUtil.getValues("ApicDcSchemaAuthCheck_1")));
            // For total 6 and risk 1 the description shows 【6】 as the trigger total and 【1】 as the
            // count with authorization turned on.
            riskInfo.setResultDesc(String.format(ResManager.loadKDString("启动方案转API总数【%1$s】，授权按钮已开启数【%2$s】",
                    "ApicDcTriggerAuthCheck_2",
                    "isc-iscb-platform-core", new Object[0]), totalCount, riskCount));
        }
        return riskInfo;
    }
}
