// Stand-in for the host platform's OpenAPI SDK. An API whose URL names a class of this JVM as
// "<class>#<method>" (optionally after a path, e.g. "/v2/kd.x.Y#save") is called here by reflection with the body
// map (and the headers when the method takes two arguments); any other URL gives a clear error.
package kd.bos.openapi.common.util;

import java.util.Arrays;
import java.util.Map;

import kd.bos.exception.KDException;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.servicehelper.DispatchServiceHelper;

public class OpenApiSdkUtil {
	public static OpenApiResult invoke(String url, Map<String, Object> body, Map<String, String> headers) {
		try {
			return new OpenApiResult(true, null, invokeOpenApi(url, body, headers));
		} catch (KDException e) {
			return new OpenApiResult(false, e.getMessage(), null);
		}
	}

	public static Object invokeOpenApi(String url, Map<String, Object> body, Map<String, ?> headers) {
		String target = url.substring(url.lastIndexOf('/') + 1);
		int at = target.indexOf('#');
		Class<?> cls = null;
		if (at > 0) {
			try {
				cls = Class.forName(target.substring(0, at));
			} catch (ClassNotFoundException e) {
				cls = null;
			}
		}
		if (cls == null) {
			throw new KDException("OpenAPI " + url + " is not available on this machine");
		}
		String method = target.substring(at + 1);
		boolean withHeaders = Arrays.stream(cls.getMethods()).anyMatch(m -> m.getName().equals(method) && m.getParameterCount() == 2);
		return DispatchServiceHelper.invokeLocal(cls, method, withHeaders ? new Object[] { body, headers } : new Object[] { body });
	}
}
