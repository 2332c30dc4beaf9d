/*
 * Finds licensed links that no data source refers to, as candidates for freeing licenses. check
 * runs the SQL through the handler's query helper, and each result opens the link's own view.
 * calcRiskInfo fills the messages from the count while keeping the rank at NoSuggestion.
 */
package kd.isc.iscb.platform.core.rc.cn;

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

public class LinkSourceCheck implements RiskHandler {

    /**
     * Subquery B keeps only links whose license field is 'yes' and that have a zh_CN name. The
     * outer NOT IN then drops any link whose id appears as fdblink in t_isc_datasource.
     */
    public static final String sql = "select B.fid,B.fnumber,B.fname from (select A.fid,A.fnumber,L.fname from t_isc_database_link A inner join t_isc_database_link_L L on " +
            "         A.fid=L.fid  where L.flocaleid='zh_CN' and A.flicense_info ='yes') B where B.fid not in (select fdblink from t_isc_datasource)";

    @Override
    public List<CheckResult> check(RiskItem riskItem) {
        return query(sql, riskItem);
    }

    @Override
    public Map<String, Object> getViewDetailParams(String resultId) {
        // resultId is forwarded, so the detail view opens the single flagged link.
        return Util.getViewDetailParams("showView", "isc_database_link", resultId);
    }

    @Override
    public RiskInfo calcRiskInfo(int checkAmount, int checkPassAmount) {
        RiskInfo riskInfo = new RiskInfo();
        // Both branches set NoSuggestion, so the count changes only the texts. With 4 idle links
        // the description shows 【4】, while 0 gives the all-linked message and still includes the
        // data source guide. A negative count leaves the defaults.
        if (checkPassAmount > 0) {
            riskInfo.setRiskRank(RiskRank.NoSuggestion);
            riskInfo.setSuggestion(String.format(ResManager.loadKDString("未关联数据源的连接配置可能闲置，为避免浪费许可，请检查是否需要保留连接配置。数据源管理介绍：%1$s", "LinkSourceCheck_6", "isc-iscb-platform-core"), UrlUtil.getValues("LinkSourceCheck_0")));
            riskInfo.setResultDesc(String.format(ResManager.loadKDString("未关联数据源并占用许可的连接配置数 【%s】", "LinkSourceCheck_4", "isc-iscb-platform-core"), checkPassAmount));
        } else if (checkPassAmount == 0) {
            riskInfo.setRiskRank(RiskRank.NoSuggestion);
            riskInfo.setSuggestion(String.format(ResManager.loadKDString("数据源管理介绍：%1$s", "LinkSourceCheck_5", "isc-iscb-platform-core"), UrlUtil.getValues("LinkSourceCheck_0")));
            riskInfo.setResultDesc(ResManager.loadKDString("所有连接配置均关联数据源", "LinkSourceCheck_2", "isc-iscb-platform-core"));
        }
        return riskInfo;
    }
}
