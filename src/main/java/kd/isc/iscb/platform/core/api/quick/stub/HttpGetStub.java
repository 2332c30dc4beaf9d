/*
 * Records HttpGet calls with the url from argument 0, headers from argument 1, a fixed GET method
 * and no body.
 */
package kd.isc.iscb.platform.core.api.quick.stub;

import kd.isc.iscb.platform.core.api.quick.HttpItem;

/**
 * HttpGet(url, head) 的录制替身。
 */
public class HttpGetStub extends AbstractHttpStub {

	@Override
	public String name() {
		return "HttpGet";
	}

	@Override
	protected HttpItem toItem(Object[] args) {
		return new HttpItem(str(args, 0), "GET", headers(args, 1), null);
	}
}
