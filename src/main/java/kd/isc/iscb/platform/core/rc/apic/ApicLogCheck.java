/*
 * Judges the volume of stored API call logs from a total supplied by the caller. check returns an
 * empty list, so no individual records are flagged, and the detail type "showList" is reported
 * instead. calcRiskInfo warns with a cleanup link once the total passes the limit, and otherwise
 * returns a normal result quoting the count.
 */
package kd.isc.iscb.platform.core.rc.apic;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.UrlUtil;
import kd.isc.iscb.platform.core.rc.CheckResult;
import kd.isc.iscb.platform.core.rc.RiskHandler;
import kd.isc.iscb.platform.core.rc.RiskInfo;
import kd.isc.iscb.platform.core.rc.RiskItem;
import kd.isc.iscb.platform.core.rc.RiskRank;

/**
 * 存储API调用日志，检测当前存量日志是否比较多，比较多，建议清理
 */
public class ApicLogCheck implements RiskHandler {

    /**
     * Limit of 100000 records, written with unusual digit grouping. The comparison below is
     * strict, so exactly 100000 still counts as normal.
     */
    private static final long MAX = 10_0000;

    @Override
    public List<CheckResult> check(RiskItem riskItem) {
        return new ArrayList<>();
    }

    @Override
    public String getDetailType() {
        return "showList";
    }

    @Override
    public RiskInfo calcRiskInfo(int totalCount, int riskCount) {
        RiskInfo riskInfo = new RiskInfo();
        // Only totalCount matters here; riskCount is ignored. For example, 100001 gives Warn with
        // the fixed "more than 10w" description, while 100000 gives Normal.
        if (totalCount > MAX) {
            riskInfo.setRiskRank(RiskRank.Warn);
            riskInfo.setSuggestion(String.format(ResManager.loadKDString("存储日志量过多，系统无法保存最新日志，请尽快处理。日志清理：%1$s", "ApicLogCheck_5",
                    "isc-iscb-platform-core", new Object[0]), UrlUtil.getValues("ApicLogCheck_1")));
            riskInfo.setResultDesc(ResManager.loadKDString("当前系统内存储执行结果大于10w条",
                    "ApicLogCheck_0",
                    "isc-iscb-platform-core", new Object[0]));
        }else{
            riskInfo.setRiskRank(RiskRank.Normal);
            // The normal branch uses "/" as a placeholder suggestion and puts the count into the
            // %s slot, for example 2500.
            riskInfo.setSuggestion("/");
            riskInfo.setResultDesc(String.format(ResManager.loadKDString("当前存储API调用日志%s条",
                    "ApicLogCheck_3",
                    "isc-iscb-platform-core", new Object[0]),totalCount));
        }
        return riskInfo;
    }
}
