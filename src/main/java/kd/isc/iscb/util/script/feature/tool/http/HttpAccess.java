/*
 * Maps HttpAccess arguments onto send. Index 4 is never read, so head comes from index 5 and the
 * timeout from index 6.
 */
package kd.isc.iscb.util.script.feature.tool.http;

/**
 * HttpAccess(url, method, data, charset, reserved, head, timeout)
 */
public class HttpAccess extends AbstractHttpFunction {

	@Override
	public String name() {
		return "HttpAccess";
	}

	@Override
	protected Object call(Object[] args) {
		return send(arg(args, 0), arg(args, 1), arg(args, 2), arg(args, 3), arg(args, 5), arg(args, 6));
	}
}
