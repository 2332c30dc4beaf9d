/*
 * Records HttpPost calls with a fixed POST method, the url from argument 0, data from argument 1
 * and headers from argument 2.
 */
package kd.isc.iscb.platform.core.api.quick.stub;

import kd.isc.iscb.platform.core.api.quick.HttpItem;

/**
 * HttpPost(url, data, head) 的录制替身。
 */
public class HttpPostStub extends AbstractHttpStub {

	@Override
	public String name() {
		return "HttpPost";
	}

	@Override
	protected HttpItem toItem(Object[] args) {
		return new HttpItem(str(args, 0), "POST", headers(args, 2), arg(args, 1));
	}
}
