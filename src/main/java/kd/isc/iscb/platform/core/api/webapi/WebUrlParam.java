/*
 * URL parameters of a WebAPI. They are used to write script text that builds the request URL or
 * relative path and appends the evaluated $urlParam as a query string.
 */
package kd.isc.iscb.platform.core.api.webapi;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.isc.iscb.util.misc.Json;

/**
 * WebAPI 的 URL 参数（分录 web_url_params）。
 */
public class WebUrlParam extends AbstractWebParams {

	public WebUrlParam(DynamicObjectCollection rows) {
		super(rows, URL_PARAM_NAME, URL_PARAM_VALUE, URL_PARAM_TYPE, URL_PARAM_DESC, URL_PARAM_REQUIRED, URL_PARAM_IS_ARRAY, null);
	}

	/**
	 * Script defining url: a path that is not a full address is appended to the connection's
	 * $website, and the URL parameters follow as an encoded query string.
	 */
	public String generateUrlScript(String urlPath) {
		String path = urlPath == null ? "" : urlPath;
		String base = path.startsWith("http://") || path.startsWith("https://") ? Json.toString(path) : "$website + " + Json.toString(path);
		return "var url = " + base + ";\n" + appendQueryScript("url");
	}

	/**
	 * Script defining relativePath: the path relative to the connection's site, with the URL
	 * parameters as query string.
	 */
	public String generateRelativePathScript(String urlPath) {
		return "var relativePath = " + Json.toString(urlPath == null ? "" : urlPath) + ";\n" + appendQueryScript("relativePath");
	}

	private String appendQueryScript(String var) {
		// With no URL parameters, no query code is written at all.
		if (isEmpty()) {
			return "";
		}
		// The generated script appends '?' when the URL has none yet and '&' otherwise. It skips
		// the step when the encoded query is empty.
		return "var query = MapToURLEncodeString($urlParam);\n"
				+ "if (query) " + var + " = " + var + " + (" + var + ".indexOf('?') < 0 ? '?' : '&') + query;\n";
	}
}
