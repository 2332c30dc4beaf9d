/*
 * Flags enabled data-copy triggers whose maximum thread count exceeds five, and ranks the outcome
 * only on whether any were found. The query feeds check, and calcRiskInfo builds the rank and
 * texts from the flagged count.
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

public class DataCopyTriggerThreadCheck implements RiskHandler {
	/**
	 * fthread_ubound>5 is strict, so a trigger set to exactly 5 threads is not reported. The same
	 * limit of five appears in the suggestion and description texts.
	 */
	private static final String sql = "select A.fid,A.fnumber,L.fname from t_isc_data_copy_trigger A "
			+ "inner join  t_isc_data_copy_trigger_L L on  A.fid=L.fid  where L.flocaleid='zh_CN' and A.fenable='1' and A.fthread_ubound>5";
	@Override
	public List<CheckResult> check(RiskItem riskItem) {
		return query(sql,riskItem);
	}

	@Override
	public Map<String, Object> getViewDetailParams(String id) {
		 return Util.getViewDetailParams("showView","isc_data_copy_trigger");
	}

	@Override
	public RiskInfo calcRiskInfo(int totalCount, int riskCount) {
		RiskInfo riskInfo=new RiskInfo();
		if(riskCount>0){
			// A single flagged trigger is enough to rank Warn. Unlike the save-all-logs check, no
			// percentage of totalCount is computed, and a negative count sets nothing.
			riskInfo.setRiskRank(RiskRank.Warn);
			// The suggestion joins the advice text and the thread-count help link with a newline.
			riskInfo.setSuggestion(ResManager.loadKDString("无限制的增加线程并不总能加速集成过程，建议不超过5，最大允许设置32。请合理设置不同方案的线程数。","DataCopyTriggerThreadCheck_4", "isc-iscb-platform-core", new Object[0])+"\n"+ String.format(ResManager.loadKDString("启动方案最大线程数：%1$s", "DataCopyTriggerThreadCheck_5", "isc-iscb-platform-core", new Object[0]),
					UrlUtil.getValues("DataCopyTriggerThreadCheck_0"))
			);
			riskInfo.setResultDesc(String.format(ResManager.loadKDString("启动方案最大线程数大于5的方案数 【%s】", "DataCopyTriggerThreadCheck_6", "isc-iscb-platform-core", new Object[0]),
					riskCount)
			);
		}else if(riskCount == 0){
			riskInfo.setRiskRank(RiskRank.Normal);
			riskInfo.setSuggestion("/");
			riskInfo.setResultDesc(ResManager.loadKDString("所有启动方案最大线程数均在合理范围（小于等于5）", "DataCopyTriggerThreadCheck_3", "isc-iscb-platform-core", new Object[0]));
		}
		return riskInfo;
	}
}
