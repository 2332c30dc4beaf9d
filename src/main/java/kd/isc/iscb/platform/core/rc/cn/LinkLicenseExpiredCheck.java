/*
 * Finds connection configurations whose license field equals 'expired' and rates them as critical.
 * Instead of opening the flagged record, the detail view opens the integration license information
 * as a modal form. calcRiskInfo decides from riskCount alone and ignores totalCount.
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

public class LinkLicenseExpiredCheck implements RiskHandler {
    /**
     * The match is an exact string comparison with 'expired'. Any other value, including NULL, is
     * not counted, and a zh_CN name row is required.
     */
    public static final String sql = "select A.fid,A.fnumber,L.fname from t_isc_database_link A inner join t_isc_database_link_L L on          A.fid=L.fid  where L.flocaleid='zh_CN' and A.flicense_info ='expired'";
    @Override
    public List<CheckResult> check(RiskItem riskItem) {
        return query(sql, riskItem);
    }

    @Override
    public Map<String, Object> getViewDetailParams(String resultId) {
        // The map is built by hand rather than through Util. It carries the show type, the entity
        // isc_license_info, a localized title under the key titile, and an empty params map, so
        // resultId does not affect what opens.
        Map<String, Object> p = new HashMap<>();
        Map<String, Object> params = new HashMap<>();
        p.put("showtype", "showModalForm");
        p.put("entity", "isc_license_info");
        p.put("titile", ResManager.loadKDString("集成云许可信息", "LinkLicenseExpiredCheck_0", "isc-iscb-platform-core"));
        p.put("params", params);
        return p;
    }

    @Override
    public RiskInfo calcRiskInfo(int totalCount, int riskCount) {
        RiskInfo riskInfo = new RiskInfo();
        // riskCount 1 or more gives Critical, and exactly 0 gives Normal with "/" as the
        // suggestion. A negative value returns the RiskInfo unset.
        if (riskCount > 0) {
            riskInfo.setRiskRank(RiskRank.Critical);
            // The help link is read from UrlUtil key MqLicenseExpiredCheck_1.
            riskInfo.setSuggestion(String.format(ResManager.loadKDString("当前许可已过有效期，为避免因此带来的问题，请尽快续期。查看集成服务云许可信息：%1$s", "LinkLicenseExpiredCheck_4", "isc-iscb-platform-core"), UrlUtil.getValues("MqLicenseExpiredCheck_1")));
            riskInfo.setResultDesc(String.format(ResManager.loadKDString("许可失效的连接配置【%s】", "LinkLicenseExpiredCheck_3", "isc-iscb-platform-core"), riskCount));
        } else if (riskCount == 0) {
            riskInfo.setRiskRank(RiskRank.Normal);
            riskInfo.setSuggestion("/");
            riskInfo.setResultDesc(ResManager.loadKDString("无许可失效的连接配置", "LinkLicenseExpiredCheck_2", "isc-iscb-platform-core"));
        }
        return riskInfo;

    }
}
