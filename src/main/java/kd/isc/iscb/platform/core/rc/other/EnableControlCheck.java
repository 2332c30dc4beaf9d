/*
 * Reports the current enable_control application parameter as an informational item. check returns
 * an empty list, so the whole outcome comes from calcRiskInfo. calcRiskInfo reads the cached
 * parameter, always ranks NoSuggestion, links to the application-parameter page and picks one of
 * two descriptions. getDetailType requests a showForm view.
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

public class EnableControlCheck implements RiskHandler {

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
        // The parameter is read from the cache on each call, so the description follows the cached
        // value at evaluation time.
        String key = D.s(AppParameterServiceHelper.getParameterFromCache("enable_control"));

        riskInfo.setRiskRank(RiskRank.NoSuggestion);
        riskInfo.setSuggestion(String.format(ResManager.loadKDString("集成云应用参数：%1$s",
                "EnableControlCheck_2","isc-iscb-platform-core"), UrlUtil.getValues("EnableControlCheck_0")));
        // Only a string equal to "yes" selects the switched-on text. Any other value, null
        // included, reports the switch as off.
        if ("yes".equals(key)){
            riskInfo.setResultDesc(ResManager.loadKDString("“仅启用的资源才允许执行”开关已开启",
                    "EnableControlCheck_0","isc-iscb-platform-core"));
        }else {
            riskInfo.setResultDesc(ResManager.loadKDString("“仅启用的资源才允许执行”开关已关闭",
                    "EnableControlCheck_1","isc-iscb-platform-core"));
        }
        return riskInfo;
    }
}
