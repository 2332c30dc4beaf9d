/*
 * Lists database links whose license field is 'no' and reports them as critical. check sends the
 * SQL to the handler's query helper. getViewDetailParams builds a modal-form request for the
 * license info page. calcRiskInfo maps the flagged count to a rank and its messages.
 */
package kd.isc.iscb.platform.core.rc.cn;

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

/**
 * 检查连接配置是否有许可信息
 */
public class LinkNoLicenseCheck implements RiskHandler {

    /**
     * The inner join with the zh_CN name table drops any link that has no Chinese name row, so
     * such a link is never counted even when it is unlicensed.
     */
    public static final String sql = "select A.fid,A.fnumber,L.fname from t_isc_database_link A inner join t_isc_database_link_L L on " +
            "         A.fid=L.fid  where L.flocaleid='zh_CN' and A.flicense_info ='no'";

    @Override
    public List<CheckResult> check(RiskItem riskItem) {
        return query(sql, riskItem);
    }

    @Override
    public Map<String, Object> getViewDetailParams(String resultId) {
        // p is the request descriptor, and params stays empty and is nested under "params".
        // resultId is unused, so every row opens the same license form, titled from a localized
        // string stored under the key "titile".
        Map<String, Object> p = new HashMap<>();
        Map<String, Object> params = new HashMap<>();
        p.put("showtype", "showModalForm");
        p.put("entity", "isc_license_info");
        p.put("titile", ResManager.loadKDString("集成云许可信息", "LinkNoLicenseCheck_0", "isc-iscb-platform-core"));
        p.put("params", params);
        return p;
    }

    @Override
    public RiskInfo calcRiskInfo(int checkAmount, int checkPassAmount) {
        RiskInfo riskInfo = new RiskInfo();
        // Despite its name, the second argument is the number of flagged rows: a value of 3 yields
        // Critical and a description showing 【3】. A negative input matches neither branch and
        // leaves the RiskInfo defaults.
        if (checkPassAmount > 0) {
            riskInfo.setRiskRank(RiskRank.Critical);
            riskInfo.setSuggestion(String.format(ResManager.loadKDString("连接配置列表出现许可信息“许可不足”分析详解：%1$s", "LinkNoLicenseCheck_5", "isc-iscb-platform-core"), UrlUtil.getValues("MqNoLicenseCheck_1")));
            riskInfo.setResultDesc(String.format(ResManager.loadKDString("许可不足的连接配置 【%s】", "LinkNoLicenseCheck_4", "isc-iscb-platform-core"), checkPassAmount));
        } else if (checkPassAmount == 0) {
            riskInfo.setRiskRank(RiskRank.Normal);
            riskInfo.setSuggestion("/");
            riskInfo.setResultDesc(ResManager.loadKDString("无许可不足的连接配置", "LinkNoLicenseCheck_2", "isc-iscb-platform-core"));
        }
        return riskInfo;
    }
}
