// Stand-in for the host's filter compare operators.
package kd.bos.orm.query;

public class QCP {
	/**
	 * Only equals is defined here, unlike the host's QCP, which also defines operators such as in,
	 * like, not_equals and large_than.
	 */
	public static final String equals = "=";
}
