/*
 * Always sends a GET with no body. Head is argument 1 and charset argument 2, the reverse of
 * send's order.
 */
package kd.isc.iscb.util.script.feature.tool.http;

/**
 * HttpGet(url, head, charset, timeout)
 */
public class HttpGet extends AbstractHttpFunction {

	@Override
	public String name() {
		return "HttpGet";
	}

	@Override
	protected Object call(Object[] args) {
		return send(arg(args, 0), "GET", null, arg(args, 2), arg(args, 1), arg(args, 3));
	}
}
