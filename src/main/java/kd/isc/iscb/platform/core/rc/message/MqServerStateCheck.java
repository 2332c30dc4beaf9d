/*
 * Flags message-queue servers that are not enabled. check runs the SQL through the query default
 * method of RiskHandler. The drill-down map comes from Util.getViewDetailParams as a showView of
 * the queue-server entity. calcRiskInfo turns the number of disabled servers into a Warn or Normal
 * verdict.
 */
package kd.isc.iscb.platform.core.rc.message;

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

public class MqServerStateCheck implements RiskHandler {

    /**
     * Any stored fenable value other than '1' counts as not enabled. A row whose fenable is SQL
     * NULL fails the != comparison and is not returned.
     */
    private static final String sql = "select A.fid,A.fnumber,L.fname from t_iscb_mq_server A inner join  t_iscb_mq_server_L L on   A.fid=L.fid  where L.flocaleid='zh_CN' and  A.fenable!='1'";

    @Override
    public List<CheckResult> check(RiskItem riskItem) {
        return query(sql,riskItem);
    }

    @Override
    public Map<String, Object> getViewDetailParams(String id) {
        return Util.getViewDetailParams("showView", "isc_mq_server");
    }

    @Override
    public RiskInfo calcRiskInfo(int totalCount, int riskCount) {
        RiskInfo riskInfo = new RiskInfo();
        // Disabled servers rank only as Warn. The else branch takes zero and also any negative
        // count, so a rank is always set.
        if (riskCount > 0) { // 告警检查项
            riskInfo.setRiskRank(RiskRank.Warn);
            // The two literals are joined into one default text for key MqServerStateCheck_4
            // before loading, and then %1$s takes the UrlUtil link value.
            riskInfo.setSuggestion(String.format(ResManager.loadKDString("队列服务未启用将导致MQ无法正常接收/发送消息，请尽快处理。"
                            +" 消息队列服务介绍：%1$s",
                    "MqServerStateCheck_4","isc-iscb-platform-core"), UrlUtil.getValues("MqServerStateCheck_0")));
            riskInfo.setResultDesc(String.format(ResManager.loadKDString("队列服务未启用数【%s】",
                    "MqServerStateCheck_3","isc-iscb-platform-core"), riskCount));

        } else { // 正常
            riskInfo.setRiskRank(RiskRank.Normal);
            riskInfo.setSuggestion("/");
            riskInfo.setResultDesc(ResManager.loadKDString("所有队列服务可用","MqServerStateCheck_1","isc-iscb-platform-core"));
        }
        return riskInfo;
    }
}
