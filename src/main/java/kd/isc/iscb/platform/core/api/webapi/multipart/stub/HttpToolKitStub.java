/*
 * Tool kit used during recording whose only function is a sendMultipart stub that records the
 * request. isFor always returns false, so it is not picked for any target object.
 */
package kd.isc.iscb.platform.core.api.webapi.multipart.stub;

import kd.isc.iscb.platform.core.api.quick.HttpItem;
import kd.isc.iscb.platform.core.api.quick.stub.AbstractHttpStub;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.AbstractToolKit;

/**
 * 脚本中 Http 工具的录制替身：Http.sendMultipart($cn, relativePath, method, body, charset, ?, head, timeout) 只记录请求。
 */
public class HttpToolKitStub extends AbstractToolKit {

	public HttpToolKitStub() {
		register(new AbstractHttpStub() {
			@Override
			public String name() {
				return "sendMultipart";
			}

			@Override
			protected HttpItem toItem(Object[] args) {
				Object cn = arg(args, 0);
				String website = cn instanceof ConnectionWrapper ? D.s(((ConnectionWrapper) cn).get("$website")) : null;
				String path = str(args, 1);
				String url = website == null ? path : website + (path == null ? "" : path);
				return new HttpItem(url, str(args, 2), headers(args, 6), arg(args, 3));
			}
		});
	}

	@Override
	public boolean isFor(Object target) {
		return false;
	}
}
