/*
 * Counts enabled startup-scheme-to-API triggers whose fnot_publish flag is '0', returning the rows
 * through the inherited query. calcRiskInfo builds a notice from the caller's totals with a
 * trigger-specific introduction link. No total yields an empty RiskInfo, and no case raises the
 * rank above NoSuggestion.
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
 * 启动方案转API发布检测（检测有多少发布开放)
 */
public class ApicDcTriggerPublishCheck implements RiskHandler {

    /**
     * Trigger variant of the publish query. It needs a zh_CN row in t_iscb_apic_by_dc_trigger_L
     * and both fnot_publish='0' and fenable='1'.
     */
    private static final String sql = "select A.fid,A.fnumber,L.fname from t_iscb_apic_by_dc_trigger A " +
            "inner join t_iscb_apic_by_dc_trigger_L L on A.fid=L.fid   where L.flocaleid='zh_CN' and A.fnot_publish='0' " +
            "and A.fenable='1'";

    @Override
    public List<CheckResult> check(RiskItem riskItem) {
        return query(sql, riskItem);
    }

    @Override
    public Map<String, Object> getViewDetailParams(String id) {
        // Returns identical parameters for every id because only the trigger entity name and
        // "showView" are passed.
        return Util.getViewDetailParams("showView", EntityEnum.isc_apic_by_dc_trigger.toString());
    }

    @Override
    public RiskInfo calcRiskInfo(int totalCount, int riskCount) {
        RiskInfo riskInfo = new RiskInfo();
        // The branch runs only for a nonzero total. The suggestion link is read with key
        // ApicDcTriggerPublishCheck_1, unlike the auth and trace trigger checks, which reuse
        // schema keys.
        if (totalCount != 0) {
            riskInfo.setRiskRank(RiskRank.NoSuggestion);
            riskInfo.setSuggestion(String.format(ResManager.loadKDString("启动方案转API介绍：%1$s", "ApicDcTriggerPublishCheck_4",
                    "isc-iscb-platform-core", new Object[0]), UrlUtil.getValues("ApicDcTriggerPublishCheck_1")));
            // Argument order maps totalCount to the first bracket and riskCount to the second, so
            // total 10 with 4 published prints 【10】 then 【4】.
            riskInfo.setResultDesc(String.format(ResManager.loadKDString("启动方案转API总数【%1$s】，已发布开放平台数【%2$s】",
                    "ApicDcTriggerPublishCheck_2",
                    "isc-iscb-platform-core", new Object[0]), totalCount, riskCount));
        }
        return riskInfo;
    }
}
