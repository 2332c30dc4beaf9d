/*
 * Reports enabled data-copy triggers whose disable-trace switch is on, using the same zh_CN-joined
 * query pattern and detail view as the other trigger checks.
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

public class DataCopyTriggerOffTraceCheck implements RiskHandler {
	private static final String sql = "select A.fid,A.fnumber,L.fname from t_isc_data_copy_trigger A "
			+ "inner join  t_isc_data_copy_trigger_L L on   A.fid=L.fid  where L.flocaleid='zh_CN' and A.fdisable_trace='1' and A.fenable='1'";
	@Override
	public List<CheckResult> check(RiskItem riskItem) {
		return query(sql,riskItem);
	}

	@Override
	public Map<String, Object> getViewDetailParams(String id) {
		 return Util.getViewDetailParams("showView","isc_data_copy_trigger");
	}

	@Override
	public RiskInfo calcRiskInfo(int totalCount,int riskCount) {
        RiskInfo riskInfo = new RiskInfo();
		// The rank is NoSuggestion whatever the counts are, so this check only informs. totalCount
		// plays no part, and zero flagged triggers produce the same suggestion with 0 in the
		// description.
		riskInfo.setRiskRank(RiskRank.NoSuggestion);
		// The trace help link is looked up under the ApicDcSchemaTraceCheck_1 URL key and
		// substituted into the %1$s slot.
		riskInfo.setSuggestion(String.format(ResManager.loadKDString("业务调用追溯：%1$s", "DataCopyTriggerOffTraceCheck_1", "isc-iscb-platform-core", new Object[0]),
				UrlUtil.getValues("ApicDcSchemaTraceCheck_1"))
		);
		riskInfo.setResultDesc(String.format(ResManager.loadKDString("开启“禁止追溯开关”的启动方案数 【%s】", "DataCopyTriggerOffTraceCheck_2", "isc-iscb-platform-core", new Object[0]),
				riskCount)
		);
        return riskInfo;
	}

}
