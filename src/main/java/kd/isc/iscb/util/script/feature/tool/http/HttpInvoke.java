/*
 * Passes method and data through as given. Head is argument 3 and charset argument 4, which is
 * swapped relative to send's parameters.
 */
package kd.isc.iscb.util.script.feature.tool.http;

/**
 * HttpInvoke(url, method, data, head, charset, timeout)
 */
public class HttpInvoke extends AbstractHttpFunction {

	@Override
	public String name() {
		return "HttpInvoke";
	}

	@Override
	protected Object call(Object[] args) {
		return send(arg(args, 0), arg(args, 1), arg(args, 2), arg(args, 4), arg(args, 3), arg(args, 5));
	}
}
