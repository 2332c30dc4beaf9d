/*
 * Finds data sources that are not tied to any connection configuration and rates them as a
 * warning. check runs the query through the inherited RiskHandler query method.
 * getViewDetailParams opens isc_data_source in showTabEdit mode. calcRiskInfo chooses the rank
 * from riskCount alone and ignores totalCount.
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

public class DataSourceLinkCheck implements RiskHandler {

    /**
     * Both 0 and NULL count as unlinked. The IS NULL test is needed because fdblink = 0 never
     * matches a NULL column. The inner join also requires a zh_CN name row.
     */
    public static final String sql = "select A.fid,A.fnumber,L.fname from t_isc_datasource A inner join t_isc_datasource_L L on             A.fid=L.fid  where L.flocaleid='zh_CN' and (A.fdblink = 0 or A.fdblink IS NULL)";

    @Override
    public List<CheckResult> check(RiskItem riskItem) {
        return query(sql, riskItem);
    }

    @Override
    public Map<String, Object> getViewDetailParams(String resultId) {
        return Util.getViewDetailParams("showTabEdit", "isc_data_source");
    }

    @Override
    public RiskInfo calcRiskInfo(int totalCount, int riskCount) {
        RiskInfo riskInfo = new RiskInfo();
        // For example, riskCount 2 gives Warn with 【2】 in the description, and 0 gives Normal. A
        // negative count matches neither branch, so the RiskInfo is returned unset.
        if (riskCount > 0) {
            riskInfo.setRiskRank(RiskRank.Warn);
            riskInfo.setSuggestion(String.format(ResManager.loadKDString("数据源未关联连接配置将会导致集成资源无法成功获取数据，请检查数据源是否在集成对象/集成方案/服务流程等集成资源中使用，并关联有效连接配置。数据源介绍：%1$s", "DataSourceLinkCheck_3", "isc-iscb-platform-core"), UrlUtil.getValues("DataSourceLinkCheck_2")));
            riskInfo.setResultDesc(String.format(ResManager.loadKDString("无连接配置的数据源 【%s】", "DataSourceLinkCheck_2", "isc-iscb-platform-core"), riskCount));
        } else if (riskCount == 0) {
            riskInfo.setRiskRank(RiskRank.Normal);
            // "/" stands in for the suggestion when there is nothing to advise.
            riskInfo.setSuggestion("/");
            riskInfo.setResultDesc(ResManager.loadKDString("所有数据源均已配置连接", "DataSourceLinkCheck_1", "isc-iscb-platform-core"));
        }
        return riskInfo;
    }
}
