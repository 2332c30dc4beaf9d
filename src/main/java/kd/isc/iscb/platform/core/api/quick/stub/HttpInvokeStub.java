/*
 * Records HttpInvoke calls, taking url, method and data from arguments 0 to 2 and headers from
 * argument 3.
 */
package kd.isc.iscb.platform.core.api.quick.stub;

import kd.isc.iscb.platform.core.api.quick.HttpItem;

/**
 * HttpInvoke(url, method, data, head) 的录制替身。
 */
public class HttpInvokeStub extends AbstractHttpStub {

	@Override
	public String name() {
		return "HttpInvoke";
	}

	@Override
	protected HttpItem toItem(Object[] args) {
		return new HttpItem(str(args, 0), str(args, 1), headers(args, 3), arg(args, 2));
	}
}
