/*
 * Maps HttpAccess arguments to an HttpItem: url 0, method 1, data 2, headers 5. Charset, argument
 * 4 and timeout are not recorded.
 */
package kd.isc.iscb.platform.core.api.quick.stub;

import kd.isc.iscb.platform.core.api.quick.HttpItem;

/**
 * HttpAccess(url, method, data, charset, ?, head, timeout) 的录制替身。
 */
public class HttpAccessStub extends AbstractHttpStub {

	@Override
	public String name() {
		return "HttpAccess";
	}

	@Override
	protected HttpItem toItem(Object[] args) {
		return new HttpItem(str(args, 0), str(args, 1), headers(args, 5), arg(args, 2));
	}
}
