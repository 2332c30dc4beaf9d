/*
 * Finds data sources whose linked connection configuration has state 'F' and rates them as
 * critical. It uses the same 'F' filter as DatabaseLinkCheck, but counts data sources rather than
 * connections, so one failing connection shared by three data sources gives a riskCount of 3. The
 * detail view opens isc_data_source in showTabEdit mode. calcRiskInfo decides only from riskCount.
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

public class DataSourceLinkStateCheck implements RiskHandler {
    /**
     * The subquery selects the ids of connections whose fstate is 'F'. A data source with a NULL
     * fdblink never matches IN, so data sources with no link are left to DataSourceLinkCheck.
     */
    public static final String sql = "select A.fid,A.fnumber,L.fname from t_isc_datasource A inner join t_isc_datasource_L L on      A.fid=L.fid  where L.flocaleid='zh_CN' and  A.fdblink  in(      select  fid  from t_isc_database_link   where  fstate='F' )";
    @Override
    public List<CheckResult> check(RiskItem riskItem) {
        return query(sql, riskItem);
    }

    @Override
    public Map<String, Object> getViewDetailParams(String resultId) {
        return Util.getViewDetailParams("showTabEdit","isc_data_source");
    }

    @Override
    public RiskInfo calcRiskInfo(int totalCount, int riskCount) {
        RiskInfo riskInfo = new RiskInfo();
        if (riskCount > 0) {
            riskInfo.setRiskRank(RiskRank.Critical);
            // The suggestion joins five separately localized strings with newlines, giving a
            // summary line, three numbered steps, and a final line with the help link. The help
            // link uses the same UrlUtil key, DatabaseLinkCheck_1, as DatabaseLinkCheck, so both
            // show the same link.
            riskInfo.setSuggestion(ResManager.loadKDString("连接配置状态异常，将导致所有相关的集成方案无法执行成功，需尽快解决。", "DataSourceLinkStateCheck_5", "isc-iscb-platform-core")+"\n"
                    +ResManager.loadKDString("1、请检查连接配置信息是否更新", "DataSourceLinkStateCheck_6", "isc-iscb-platform-core")+"\n"
                    +ResManager.loadKDString("2、请测试相关连接配置", "DataSourceLinkStateCheck_7", "isc-iscb-platform-core")+"\n"
                    +ResManager.loadKDString("3、请部署相关连接配置", "DataSourceLinkStateCheck_9", "isc-iscb-platform-core")+"\n"
                    +String.format(ResManager.loadKDString("常见连接配置问题汇总：%1$s", "DataSourceLinkStateCheck_10", "isc-iscb-platform-core"), UrlUtil.getValues("DatabaseLinkCheck_1")));
            riskInfo.setResultDesc(String.format(ResManager.loadKDString("数据源关联的连接配置状态异常 【%s】", "DataSourceLinkStateCheck_2", "isc-iscb-platform-core"), riskCount));
        } else if (riskCount == 0) {
            riskInfo.setRiskRank(RiskRank.Normal);
            riskInfo.setSuggestion("/");
            riskInfo.setResultDesc(ResManager.loadKDString("数据源关联的连接配置状态均正常", "DataSourceLinkStateCheck_1", "isc-iscb-platform-core"));
        }
        return riskInfo;
    }
}
