/*
 * Rates how many execution results are stored, using the same threshold logic as the execution-log
 * check. check yields no records, calcRiskInfo judges only the total, and getDetailType reports
 * showList.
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
 * 存储记录的执行结果风险检测
 */
public class DataCopyExecutionCheck implements RiskHandler {

    /**
     * 100,000 results; a total must exceed this, not merely reach it, to rate Critical.
     */
    private final static long MAX = 100 * 1000;

    @Override
    public List<CheckResult> check(RiskItem item) {
        // A fresh empty list on each call; nothing is queried.
        return new ArrayList();
    }

    @Override
    public String getDetailType() {
        return "showList";
    }

    @Override
    public RiskInfo calcRiskInfo(int all, int count) {
        RiskInfo ri = new RiskInfo();
        // Count is unused; e.g. all = 100001 is Critical, while all = 100000 falls to Normal.
        if (all > MAX) {
            ri.setRiskRank(RiskRank.Critical);
            // The cleanup link comes from the same UrlUtil key, ApicLogCheck_1, that the
            // execution-log check uses.
            ri.setSuggestion(String.format(ResManager.loadKDString("存储执行结果过多，系统无法保存最新执行结果，请尽快处理。日志清理：%1$s", "DataCopyExecutionCheck_4", "isc-iscb-platform-core", new Object[0]), UrlUtil
                    .getValues("ApicLogCheck_1")));
        } else {
            ri.setRiskRank(RiskRank.Normal);
            ri.setSuggestion("/");
        }
        // Written after the branch so that both outcomes report the stored total.
        ri.setResultDesc(String.format(ResManager.loadKDString("当前系统内存储执行结果%s条", "DataCopyExecutionCheck_3", "isc-iscb-platform-core", new Object[0])
                , all));
        return ri;
    }
}
