/*
 * Flags enabled data-copy triggers that have the save-all-logs switch on, and grades the result by
 * the share of triggers that have it. check runs a fixed SQL through the RiskHandler query helper,
 * getViewDetailParams points details at the isc_data_copy_trigger view, and calcRiskInfo turns the
 * total and flagged counts into a rank, suggestion and description.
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

public class DataCopyTriggerOffAllCheck implements RiskHandler {
	/**
	 * The inner join on the zh_CN locale row supplies the display name, so a trigger without such
	 * a row is never reported. Only rows with both ftrace_all and fenable equal to '1' count as
	 * risks.
	 */
	private static final String sql = "select A.fid,A.fnumber,L.fname from t_isc_data_copy_trigger A "
			+ "inner join  t_isc_data_copy_trigger_L L on A.fid=L.fid  where L.flocaleid='zh_CN' and A.ftrace_all='1' and A.fenable='1'";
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
        if (riskCount >0){
            riskInfo.setSuggestion(String.format(ResManager.loadKDString("记录成功日志，需在启动方案选择打开保存全部日志，但不建议过多打开此开关，以免影响系统性能。" +
                            "请合理设置不同方案的此开关是否开启。执行日志介绍：%1$s","DataCopyTriggerOffAllCheck_2", "isc-iscb-platform-core", new Object[0]),
                    UrlUtil.getValues("DataCopyTriggerOffAllCheck_0"))
            );
            // The percentage is truncated toward zero. 3 of 5 gives 60 and ranks Warn, while
            // exactly 50, or 1 of 4 (25), ranks Recommend. With totalCount zero the double
            // division yields infinity, which casts to Integer.MAX_VALUE and so ranks Warn.
            int num=(int) (riskCount*1.0/totalCount*100);
            if(num>50){
                riskInfo.setRiskRank(RiskRank.Warn);

            }else{
                riskInfo.setRiskRank(RiskRank.Recommend);
            }
            riskInfo.setResultDesc(String.format(
            		ResManager.loadKDString("开启“保存全部日志开关”的启动方案数【%s】","DataCopyTriggerOffAllCheck_3", "isc-iscb-platform-core", new Object[0]),
            		riskCount
            ));
        }else if(riskCount == 0){
            riskInfo.setRiskRank(RiskRank.Normal);
            riskInfo.setSuggestion("/");
            riskInfo.setResultDesc(
            		ResManager.loadKDString("开启“保存全部日志开关”的启动方案数【0】","DataCopyTriggerOffAllCheck_1", "isc-iscb-platform-core", new Object[0])
            );
        }
		// A negative riskCount matches neither branch, so the returned RiskInfo has no rank,
		// suggestion or description set.
		return riskInfo;
	}

}
