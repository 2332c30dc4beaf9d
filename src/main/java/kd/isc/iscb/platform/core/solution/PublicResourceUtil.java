/*
 * Sends a blocking HTTP GET to the resource center and turns the JSON response into a list of
 * maps. The base address comes from a system property with a configured fallback, and the path and
 * encoded query are appended to it. Any failure, whether connecting, reading, parsing or casting,
 * is rethrown as an IscBizException that names the path.
 */
package kd.isc.iscb.platform.core.solution;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.UrlUtil;
import kd.isc.iscb.platform.core.api.webapi.Util;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.FileUtil;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.Script;

/**
 * 公共资源中心（云端）的查询。地址取自系统属性 isc.resource.center.url，未设置时取 iscb/url.properties 的 PublicResourceUtil_0。
 */
public class PublicResourceUtil {

	/**
	 * The value is in milliseconds and is used for both the connect timeout and the read timeout.
	 */
	private static final int TIMEOUT = 30000;

	/**
	 * GETs the kapi path with the params as query string and returns the list in the response:
	 * the response itself when it is a list, else its "data".
	 */
	@SuppressWarnings("unchecked")
	public static List<Map<String, Object>> queryListByGet(String kapiPath, LinkedHashMap<String, Object> params) {
		String base = System.getProperty("isc.resource.center.url", UrlUtil.getValues("PublicResourceUtil_0")).trim();
		// The path is appended directly to the trimmed base, and "?" is added only when there are
		// parameters.
		String url = base + kapiPath + (params.isEmpty() ? "" : "?" + Util.encode(params));
		try {
			HttpURLConnection cn = (HttpURLConnection) new URL(url).openConnection();
			cn.setConnectTimeout(TIMEOUT);
			cn.setReadTimeout(TIMEOUT);
			try (InputStream in = cn.getInputStream()) {
				Object result = Script.parseJson(FileUtil.read(in));
				if (result instanceof Map) {
					// An object response is unwrapped to its data member; a missing data member
					// returns null, and a value that is not a list fails the cast and is wrapped
					// like any other error.
					result = ((Map<String, Object>) result).get("data");
				}
				return (List<Map<String, Object>>) result;
			} finally {
				// The connection is disconnected after the stream closes, whether parsing
				// succeeded or not.
				cn.disconnect();
			}
		} catch (Exception e) {
			throw new IscBizException(String.format(ResManager.loadKDString("查询公共资源（%1$s）失败：%2$s", "PublicResourceUtil_1",
					"isc-iscb-platform-core", new Object[0]), kapiPath, StringUtil.getCascadeMessage(e)), e);
		}
	}
}
