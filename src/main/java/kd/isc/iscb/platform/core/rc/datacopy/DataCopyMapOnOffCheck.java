/*
 * Finds data-integration schemes with the frecord_oid_mappings flag set to '1', which records
 * source-to-target ID mappings, and rates their share of all schemes. check passes the SQL and
 * risk item to the interface's query method, and calcRiskInfo turns the total and flagged count
 * into a tiered rank. Detail views open the isc_data_copy form in showView mode.
 */
package kd.isc.iscb.platform.core.rc.datacopy;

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

/**
 * 配置记录源单与目标单之间的ID映射关系功能的方案数量
 */
public class DataCopyMapOnOffCheck implements RiskHandler {

    /**
     * Only schemes with a zh_CN name row and the mapping flag set are selected, along with their
     * id, number and name.
     */
    private static final String sql =
            "select A.fid,A.fnumber,L.fname,A.frecord_oid_mappings  from t_iscb_data_copy A " +
                    "inner join  t_iscb_data_copy_L L on A.fid=L.fid  where L.flocaleid='zh_CN' and A.frecord_oid_mappings='1'";

    @Override
    public List<CheckResult> check(RiskItem item) {
        return query(sql, item);
    }

    @Override
    public Map<String, Object> getViewDetailParams(String id) {
        // The same parameters are returned whatever id is passed.
        return Util.getViewDetailParams("showView", "isc_data_copy");
    }

    @Override
    public RiskInfo calcRiskInfo(int all, int count) {
        RiskInfo ri = new RiskInfo();
        if (count > 0) {
            ri.setRiskRank(RiskRank.Warn);
            ri.setSuggestion(String.format(ResManager.loadKDString("记录源单和目标单之间ID的映射关系可以在单据ID映射表查看ID关联关系，但是记录的方案数过多也可能导致性能问题，请合理设置开关"
                    +"单据ID映射表简介：%1$s", "DataCopyMapOnOffCheck_3", "isc-iscb-platform-core", new Object[0]), UrlUtil.getValues("DataCopyMapOnOffCheck_0")));
            // The Warn rank set just above is always overwritten by one of these tiers. For
            // example, 51 of 100 gives 51, which is Warn; 20 of 100 gives Recommend; and 10 of 100
            // is not above 10, so it is Normal with "/". A zero total gives infinity, which casts
            // to Integer.MAX_VALUE and rates Warn.
            int rate = (int) (count * 1.0 / all * 100);
            if (rate > 50) {
                ri.setRiskRank(RiskRank.Warn);
            } else if (rate > 10) {
                ri.setRiskRank(RiskRank.Recommend);
            } else {
                ri.setRiskRank(RiskRank.Normal);
                ri.setSuggestion("/");
            }
            // The total and the flagged count appear in the description on every tier.
            ri.setResultDesc(String.format(ResManager.loadKDString("数据集成方案总数【%1$s】，其中开启“记录源单目标单关联关系开关”方案数【%2$s】"
                    , "DataCopyMapOnOffCheck_4", "isc-iscb-platform-core", new Object[0]), all, count));
        } else if (count == 0) {
            ri.setRiskRank(RiskRank.Normal);
            ri.setSuggestion("/");
            ri.setResultDesc(ResManager.loadKDString("开启“记录源单目标单关联关系开关”方案数【0】", "DataCopyMapOnOffCheck_2", "isc-iscb-platform-core", new Object[0]));
        }
        return ri;
    }
}
