/*
 * The number is public, while the handler and the constructor stay package-private to rc.
 */
package kd.isc.iscb.platform.core.rc;

/**
 * 检测项下的一个风险项：编号及检测它的处理器。
 */
public class RiskItem {

	public final String number;
	final RiskHandler handler;

	RiskItem(String number, RiskHandler handler) {
		this.number = number;
		this.handler = handler;
	}
}
