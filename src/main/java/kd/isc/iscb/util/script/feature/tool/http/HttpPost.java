/*
 * Always sends a POST with the body as argument 1, head as argument 2, charset as 3 and timeout as
 * 4.
 */
package kd.isc.iscb.util.script.feature.tool.http;

/**
 * HttpPost(url, data, head, charset, timeout)
 */
public class HttpPost extends AbstractHttpFunction {

	@Override
	public String name() {
		return "HttpPost";
	}

	@Override
	protected Object call(Object[] args) {
		return send(arg(args, 0), "POST", arg(args, 1), arg(args, 3), arg(args, 2), arg(args, 4));
	}
}
