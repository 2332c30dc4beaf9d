/*
 * Holds one captured HTTP request: it is built once with URL, method, headers and body, and read
 * through getters. The headers map is stored by reference, not copied.
 */
package kd.isc.iscb.platform.core.api.quick;

import java.util.Map;

/**
 * 录制到的一次 HTTP 请求：地址、方法、请求头和请求体。
 */
public class HttpItem {

	private final String url;
	private final String method;
	private final Map<String, Object> headers;
	private final Object body;

	public HttpItem(String url, String method, Map<String, Object> headers, Object body) {
		this.url = url;
		this.method = method;
		this.headers = headers;
		this.body = body;
	}

	public String getUrl() {
		return url;
	}

	public String getMethod() {
		return method;
	}

	public Map<String, Object> getHeaders() {
		return headers;
	}

	public Object getBody() {
		return body;
	}
}
