/*
 * Flags message-queue servers whose license info is marked expired. check passes the class's SQL
 * to the query default method of RiskHandler. getViewDetailParams describes a modal form on the
 * license-info entity for drill-down. calcRiskInfo turns the number of flagged servers into a
 * rank, a suggestion and a result text.
 */
package kd.isc.iscb.platform.core.rc.message;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.UrlUtil;
import kd.isc.iscb.platform.core.rc.CheckResult;
import kd.isc.iscb.platform.core.rc.RiskHandler;
import kd.isc.iscb.platform.core.rc.RiskInfo;
import kd.isc.iscb.platform.core.rc.RiskItem;
import kd.isc.iscb.platform.core.rc.RiskRank;

public class MqLicenseExpiredCheck implements RiskHandler {

    /**
     * Joins each server to its localized name rows but keeps only the zh_CN row. A server
     * therefore appears once per matching zh_CN row, and a server with no such row is never
     * reported. The columns returned are the id, the number and the name.
     */
    public static final String sql = "select A.fid,A.fnumber,L.fname from t_iscb_mq_server A inner join t_iscb_mq_server_L L on          A.fid=L.fid  where L.flocaleid='zh_CN' and A.flicense_info ='expired'";

    @Override
    public List<CheckResult> check(RiskItem riskItem) {
        return query(sql,riskItem);
    }

    @Override
    public Map<String, Object> getViewDetailParams(String id) {
        // The id argument is never read, so every call returns the same content in a fresh map,
        // with an empty params map nested inside.
        Map<String,Object> p = new HashMap<>();
        Map<String,Object> params = new HashMap<>();
        p.put("showtype", "showModalForm");
        p.put("entity", "isc_license_info");
        p.put("titile", ResManager.loadKDString("集成云许可信息","MqLicenseExpiredCheck_0","isc-iscb-platform-core"));
        p.put("params", params);
        return p;
    }
    @Override
    public RiskInfo calcRiskInfo(int totalCount, int riskCount) {
        RiskInfo riskInfo = new RiskInfo();
        // Any positive count is Critical and exactly zero is Normal. A negative count matches
        // neither branch, so no setter is called on the returned RiskInfo.
        if (riskCount > 0) {
            riskInfo.setRiskRank(RiskRank.Critical);
            // Two localized lines are joined with "\n". The second line has its %1$s filled with
            // the UrlUtil value for key MqLicenseExpiredCheck_1.
            riskInfo.setSuggestion(ResManager.loadKDString("当前许可已过有效期，为避免因此带来的问题，请尽快续期。",
                    "MqLicenseExpiredCheck_5","isc-iscb-platform-core")+ "\n"+String.format(ResManager.loadKDString("查看集成服务云许可信息：%1$s",
                    "MqLicenseExpiredCheck_6","isc-iscb-platform-core"), UrlUtil.getValues("MqLicenseExpiredCheck_1")));
            // For example, riskCount 3 puts 3 into the %s placeholder.
            riskInfo.setResultDesc(String.format(ResManager.loadKDString("许可失效的队列服务 【%s】",
                    "MqLicenseExpiredCheck_7","isc-iscb-platform-core"), riskCount));
        } else if (riskCount == 0) {
            riskInfo.setRiskRank(RiskRank.Normal);
            riskInfo.setSuggestion("/");
            riskInfo.setResultDesc(ResManager.loadKDString("无许可失效的队列服务","MqLicenseExpiredCheck_4","isc-iscb-platform-core"));
        }
        return riskInfo;
    }
}
