/*
 * Reports the enable_trace application parameter, which covers full-chain tracing of business
 * calls, as an informational item. check returns an empty list. calcRiskInfo reads the cached
 * value, keeps the rank at NoSuggestion with a link to the parameter page, and picks an on or off
 * description.
 */
package kd.isc.iscb.platform.core.rc.other;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.UrlUtil;
import kd.isc.iscb.platform.core.app.AppParameterServiceHelper;
import kd.isc.iscb.platform.core.rc.CheckResult;
import kd.isc.iscb.platform.core.rc.RiskHandler;
import kd.isc.iscb.platform.core.rc.RiskInfo;
import kd.isc.iscb.platform.core.rc.RiskItem;
import kd.isc.iscb.platform.core.rc.RiskRank;
import kd.isc.iscb.util.dt.D;

public class EnableTraceCheck implements RiskHandler {

    @Override
    public List<CheckResult> check(RiskItem riskItem) {
        return new ArrayList<>();
    }
    @Override
    public String getDetailType() {
        return "showForm";
    }

    @Override
    public RiskInfo calcRiskInfo(int totalCount, int riskCount) {
        RiskInfo riskInfo = new RiskInfo();
        String key = D.s(AppParameterServiceHelper.getParameterFromCache("enable_trace"));
        riskInfo.setRiskRank(RiskRank.NoSuggestion);
        // Shares its suggestion text and link keys with the other parameter checks, so changing
        // those resources changes all of these items.
        riskInfo.setSuggestion(String.format(ResManager.loadKDString("集成云应用参数：%1$s",
                "EnableControlCheck_2","isc-iscb-platform-core"), UrlUtil.getValues("EnableControlCheck_0")));
        // An exact "true" means enabled. A missing parameter or any other text reports the switch
        // as disabled.
        if ("true".equals(key)) {
            riskInfo.setResultDesc(ResManager.loadKDString("“集成云业务调用全链路追溯”开关已启用",
                    "EnableTraceCheck_0","isc-iscb-platform-core"));
        } else {
            riskInfo.setResultDesc(ResManager.loadKDString("“集成云业务调用全链路追溯”开关已关闭",
                    "EnableTraceCheck_1","isc-iscb-platform-core"));
        }
        return riskInfo;
    }
}
