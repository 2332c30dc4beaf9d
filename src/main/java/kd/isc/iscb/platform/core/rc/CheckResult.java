/*
 * Immutable record of one resource flagged by a risk item: its id, number and name plus the risk
 * item that found it. Results from different handlers can therefore be merged and still be traced
 * to their source.
 */
package kd.isc.iscb.platform.core.rc;

/**
 * 风险项命中的一个资源。
 */
public class CheckResult {

	private final RiskItem riskItem;
	private final long resourceId;
	private final String resourceNumber;
	private final String resourceName;

	public CheckResult(RiskItem riskItem, long resourceId, String resourceNumber, String resourceName) {
		this.riskItem = riskItem;
		this.resourceId = resourceId;
		this.resourceNumber = resourceNumber;
		this.resourceName = resourceName;
	}

	public RiskItem getRiskItem() {
		return riskItem;
	}

	public long getResourceId() {
		return resourceId;
	}

	public String getResourceNumber() {
		return resourceNumber;
	}

	public String getResourceName() {
		return resourceName;
	}
}
