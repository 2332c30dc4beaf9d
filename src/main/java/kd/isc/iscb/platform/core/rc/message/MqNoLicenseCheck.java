/*
 * Flags message-queue servers whose license info is 'no', using the same flow as the
 * expired-license check. check runs the SQL through the query default method of RiskHandler. The
 * detail view opens the license-info entity as a modal form. calcRiskInfo ranks the result by how
 * many servers were found.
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

public class MqNoLicenseCheck implements RiskHandler {

    /**
     * Only the zh_CN name row of each server is joined, so the name column is in that locale and
     * servers lacking such a row never appear. The leading space in the string does not change the
     * query.
     */
    public static final String sql = " select A.fid,A.fnumber,L.fname from t_iscb_mq_server A inner join t_iscb_mq_server_L L on                 A.fid=L.fid  where L.flocaleid='zh_CN' and A.flicense_info ='no'";

    @Override
    public List<CheckResult> check(RiskItem riskItem) {
        return query(sql,riskItem);
    }

    @Override
    public Map<String, Object> getViewDetailParams(String id) {
        // The id argument is not consulted, and each call builds a new pair of maps.
        Map<String,Object> p = new HashMap<>();
        Map<String,Object> params = new HashMap<>();
        p.put("showtype", "showModalForm");
        p.put("entity", "isc_license_info");
        p.put("titile", ResManager.loadKDString("集成云许可信息","MqNoLicenseCheck_0","isc-iscb-platform-core"));
        p.put("params", params);
        return p;
    }

    @Override
    public RiskInfo calcRiskInfo(int totalCount, int riskCount) {
        RiskInfo riskInfo = new RiskInfo();
        // For example, riskCount 2 gives Critical. The suggestion has its %1$s filled with the
        // UrlUtil value for key MqNoLicenseCheck_1, and 2 is put into the result description.
        if (riskCount > 0) {
            riskInfo.setRiskRank(RiskRank.Critical);
            riskInfo.setSuggestion(String.format(ResManager.loadKDString("队列服务列表出现许可信息“许可不足”分析详解：%1$s",
                    "MqNoLicenseCheck_4","isc-iscb-platform-core"), UrlUtil.getValues("MqNoLicenseCheck_1")));
            riskInfo.setResultDesc(String.format(ResManager.loadKDString("许可不足的队列服务 【%s】",
                    "MqNoLicenseCheck_5","isc-iscb-platform-core"), riskCount));
        } else if (riskCount == 0) {
            riskInfo.setRiskRank(RiskRank.Normal);
            riskInfo.setSuggestion("/");
            riskInfo.setResultDesc(ResManager.loadKDString("无许可不足的队列服务","MqNoLicenseCheck_3","isc-iscb-platform-core"));
        }
        return riskInfo;
    }
}
