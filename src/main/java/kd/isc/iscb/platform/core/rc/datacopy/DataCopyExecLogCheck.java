/*
 * Rates how many execution logs are stored: check returns an empty list, so no individual records
 * are reported. calcRiskInfo rates only the supplied total, marking Critical above a fixed
 * threshold and Normal otherwise, and getDetailType reports showList.
 */
package kd.isc.iscb.platform.core.rc.datacopy;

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
 * 存储记录的执行日志风险检测
 */
public class DataCopyExecLogCheck implements RiskHandler {

    /**
     * Threshold of 100 * 1000 = 100,000 logs; the comparison below is strict, so exactly 100,000
     * still rates Normal.
     */
    private final static long MAX = 100 * 1000;

    @Override
    public List<CheckResult> check(RiskItem item) {
        // No per-record results are built; every call yields a new empty list.
        return new ArrayList();
    }

    @Override
    public String getDetailType() {
        return "showList";
    }

    @Override
    public RiskInfo calcRiskInfo(int all, int count) {
        RiskInfo ri = new RiskInfo();
        // Only all is rated and count is ignored; e.g. all = 150000 gives Critical plus a cleanup
        // link looked up under UrlUtil key ApicLogCheck_1.
        if (all > MAX) {
            ri.setRiskRank(RiskRank.Critical);
            ri.setSuggestion(String.format(ResManager.loadKDString("存储日志量过多，系统无法保存最新日志，请尽快处理。日志清理：%1$s", "DataCopyExecLogCheck_4", "isc-iscb-platform-core", new Object[0]), UrlUtil
                    .getValues("ApicLogCheck_1")));
        } else {
            ri.setRiskRank(RiskRank.Normal);
            // "/" is the suggestion these checks put on every Normal result.
            ri.setSuggestion("/");
        }
        // Set on both branches, so the description always carries the total.
        ri.setResultDesc(String.format(ResManager.loadKDString("当前系统内存储执行日志%s条", "DataCopyExecLogCheck_3", "isc-iscb-platform-core", new Object[0])
                , all));
        return ri;
    }
}
