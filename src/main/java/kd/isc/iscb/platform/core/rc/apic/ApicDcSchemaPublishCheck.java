/*
 * Lists enabled data-integration-to-API schemas whose fnot_publish flag is '0' through the shared
 * RiskHandler query. It summarises them as a no-suggestion notice with an introduction link
 * whenever at least one schema exists. The total and risk counts are supplied by the caller rather
 * than computed here.
 */
package kd.isc.iscb.platform.core.rc.apic;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.UrlUtil;
import kd.isc.iscb.platform.core.rc.CheckResult;
import kd.isc.iscb.platform.core.rc.EntityEnum;
import kd.isc.iscb.platform.core.rc.RiskHandler;
import kd.isc.iscb.platform.core.rc.RiskInfo;
import kd.isc.iscb.platform.core.rc.RiskItem;
import kd.isc.iscb.platform.core.rc.RiskRank;
import kd.isc.iscb.platform.core.rc.Util;

/**
 * 数据集成方案转API发布检测
 */
public class ApicDcSchemaPublishCheck implements RiskHandler {

    /**
     * The join keeps only rows with flocaleid='zh_CN', so each hit carries its Chinese name and a
     * schema missing that row is skipped. A schema with fenable other than '1' is excluded even if
     * it is published.
     */
    private static final String sql = "select A.fid,A.fnumber,L.fname from t_iscb_apic_by_dc_schema A " +
            "inner join t_iscb_apic_by_dc_schema_L L  on A.fid=L.fid  where L.flocaleid='zh_CN' and A.fnot_publish='0' " +
            "and A.fenable='1'";

    @Override
    public List<CheckResult> check(RiskItem riskItem) {
        return query(sql, riskItem);
    }

    @Override
    public Map<String, Object> getViewDetailParams(String id) {
        // Detail parameters ignore id and depend only on the schema entity name and the "showView"
        // type.
        return Util.getViewDetailParams("showView",  EntityEnum.isc_apic_by_dc_schema.toString());
    }

    @Override
    public RiskInfo calcRiskInfo(int totalCount, int riskCount) {
        RiskInfo riskInfo = new RiskInfo();
        // The rank stays NoSuggestion however large riskCount is. riskCount only fills the second
        // slot of the description, for example total 5 and published 2 give 【5】 and 【2】.
        if (totalCount != 0) {
            riskInfo.setRiskRank(RiskRank.NoSuggestion);
            riskInfo.setSuggestion(String.format(ResManager.loadKDString("数据集成方案转API介绍：%1$s", "ApicDcSchemaPublishCheck_4",
                    "isc-iscb-platform-core", new Object[0]), UrlUtil.getValues("ApicDcSchemaPublishCheck_1")));
            riskInfo.setResultDesc(String.format(ResManager.loadKDString("数据集成转API总数【%1$s】，已发布开放平台数【%2$s】",
                    "ApicDcSchemaPublishCheck_2",
                    "isc-iscb-platform-core", new Object[0]), totalCount, riskCount));
        }
        return riskInfo;
    }
}
