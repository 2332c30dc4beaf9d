/*
 * Counts enabled meta-data API definitions whose fnot_publish column is '0'. check runs the fixed
 * query through RiskHandler's query method, calcRiskInfo builds the localized summary and an
 * introduction link from the counts it is handed, and getViewDetailParams routes every detail
 * request to one form.
 */
package kd.isc.iscb.platform.core.rc.apic;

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

public class ApicMetaPublishCheck implements RiskHandler {

    /**
     * Only definitions with a zh_CN name row survive the inner join, and fid, fnumber and the
     * localized fname are the selected columns.
     */
    private static final String sql = "select A.fid,A.fnumber,L.fname from t_iscb_apic_by_meta_data A inner join  t_iscb_apic_by_meta_data_L L on A.fid=L.fid where L.flocaleid='zh_CN' and A.fnot_publish='0' and A.fenable='1'";

    @Override
    public List<CheckResult> check(RiskItem riskItem) {
        return query(sql, riskItem);
    }

    @Override
    public Map<String, Object> getViewDetailParams(String id) {
        // The same view opens for any id; the argument is not read.
        return Util.getViewDetailParams("showView", "isc_apic_by_meta_schema");
    }

    @Override
    public RiskInfo calcRiskInfo(int total, int numberOfRisks) {
        RiskInfo riskInfo = new RiskInfo();
        // A zero total leaves the RiskInfo without rank, suggestion or description.
        if (total!= 0) {
            riskInfo.setRiskRank(RiskRank.NoSuggestion);
            String url = UrlUtil.getValues("ApicMetaPublishCheck_1");
            // The resource key ends in _5 and not _3, as it does in the sibling checks.
            String suggestion = ResManager.loadKDString("集成对象转API介绍 %1$s", "ApicMetaPublishCheck_5", "isc-iscb-platform-core");
            riskInfo.setSuggestion(String.format(suggestion, url));
            String resultDesc = ResManager.loadKDString("集成对象转API总数【%1$s】，已发布开放平台数【%2$s】", "ApicMetaPublishCheck_2", "isc-iscb-platform-core");
            // With total 8 and numberOfRisks 3, the text carries 【8】 as the total and 【3】 as the
            // published count.
            riskInfo.setResultDesc(String.format(resultDesc, total, numberOfRisks));
        }
        return riskInfo;
    }
}
