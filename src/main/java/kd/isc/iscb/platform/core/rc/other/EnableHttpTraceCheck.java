/*
 * Reports the enable_http_trace application parameter as an informational item. check yields no
 * rows, calcRiskInfo reads the cached parameter and chooses one of two descriptions under a fixed
 * NoSuggestion rank, and getDetailType requests showForm.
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

public class EnableHttpTraceCheck implements RiskHandler {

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
        String key = D.s(AppParameterServiceHelper.getParameterFromCache("enable_http_trace"));
        riskInfo.setRiskRank(RiskRank.NoSuggestion);
        // Reuses key EnableControlCheck_2 for the text and EnableControlCheck_0 for the link, so
        // this item points to the same parameter page as the enable_control check.
        riskInfo.setSuggestion(String.format(ResManager.loadKDString("集成云应用参数：%1$s",
                "EnableControlCheck_2","isc-iscb-platform-core"), UrlUtil.getValues("EnableControlCheck_0")));
        // This switch is compared with "true", not with "yes" as for enable_control. Any other
        // value, including null, gives the switched-off text.
        if ("true".equals(key)) {
            riskInfo.setResultDesc(ResManager.loadKDString("“记录http追溯信息”开关已启用",
                    "EnableHttpTraceCheck_0","isc-iscb-platform-core"));
        } else {
            riskInfo.setResultDesc(ResManager.loadKDString("“记录http追溯信息”开关已关闭",
                    "EnableHttpTraceCheck_1","isc-iscb-platform-core"));
        }
        return riskInfo;
    }
}
