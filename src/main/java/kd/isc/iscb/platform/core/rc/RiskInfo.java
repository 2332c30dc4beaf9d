/*
 * Mutable conclusion of one risk item, filled through setters by calcRiskInfo implementations.
 * toString renders it as "rank: result description / suggestion" and prints null for any field
 * left unset.
 */
package kd.isc.iscb.platform.core.rc;

/**
 * 一个风险项的检测结论：风险等级、处理建议、结果说明。
 */
public class RiskInfo {

	private RiskRank riskRank;
	private String suggestion;
	private String resultDesc;

	public void setRiskRank(RiskRank riskRank) {
		this.riskRank = riskRank;
	}

	public void setSuggestion(String suggestion) {
		this.suggestion = suggestion;
	}

	public void setResultDesc(String resultDesc) {
		this.resultDesc = resultDesc;
	}

	@Override
	public String toString() {
		return riskRank + ": " + resultDesc + " / " + suggestion;
	}
}
