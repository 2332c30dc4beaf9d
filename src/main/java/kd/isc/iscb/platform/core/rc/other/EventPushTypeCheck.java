/*
 * Reports how platform events are pushed, according to the cached event_push_type application
 * parameter. check returns no rows, so calcRiskInfo builds the item alone under a fixed
 * NoSuggestion rank, with the shared parameter-page link. getDetailType requests showForm.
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

public class EventPushTypeCheck implements RiskHandler {


    @Override
    public List<CheckResult> check(RiskItem riskItem) {
        return new ArrayList<>();
    }

    @Override
    public RiskInfo calcRiskInfo(int totalCount, int riskCount) {
        RiskInfo riskInfo = new RiskInfo();
        String key = D.s(AppParameterServiceHelper.getParameterFromCache("event_push_type"));

        riskInfo.setRiskRank(RiskRank.NoSuggestion);
        riskInfo.setSuggestion(String.format(ResManager.loadKDString("集成云应用参数：%1$s",
                "EnableControlCheck_2","isc-iscb-platform-core"), UrlUtil.getValues("EnableControlCheck_0")));
        // Only the exact value "polling" reports polling. Every other value, an unset parameter
        // included, is reported as the mq push mode.
        if ("polling".equals(key)){
            riskInfo.setResultDesc(ResManager.loadKDString("苍穹事件推送方式为【轮询】",
                    "EventPushTypeCheck_0","isc-iscb-platform-core"));
        }else{
            riskInfo.setResultDesc(ResManager.loadKDString("苍穹事件推送方式为【mq】",
                    "EventPushTypeCheck_1","isc-iscb-platform-core"));
        }
        return riskInfo;
    }

    @Override
    public String getDetailType() {
        return "showForm";
    }
}
