/*
 * Sends one HTTP PATCH through a new Apache HttpClient and returns the status code and decoded
 * body as a map. The charset from args[3], UTF-8 by default, both encodes the request body and
 * decodes the response, and args[4], 60000 ms by default, caps both connecting and waiting for
 * data.
 */
package kd.isc.iscb.platform.core.fn.ext.apachehttp;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.script.ScriptContext;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * ApacheHttpPatch(url, 请求体[, 请求头[, 字符集[, 超时毫秒]]])：发送 HTTP PATCH 请求；请求体不是文本时按 JSON 发送。
 * 返回 status（状态码）与 result（响应文本）。
 */
public class ApacheHttpPatch implements NativeFunction {

	@Override
	public String name() {
		return "ApacheHttpPatch";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		Charset charset = Charset.forName(args.length > 3 && args[3] != null ? D.s(args[3]) : "UTF-8");
		int timeout = args.length > 4 && args[4] != null ? D.i(args[4]) : 60000;
		HttpPatch patch = new HttpPatch(D.s(args[0]));
		patch.setConfig(RequestConfig.custom().setConnectTimeout(timeout).setSocketTimeout(timeout).build());
		if (args.length > 2 && args[2] instanceof Map) {
			for (Map.Entry<?, ?> h : ((Map<?, ?>) args[2]).entrySet()) {
				patch.setHeader(D.s(h.getKey()), D.s(h.getValue()));
			}
		}
		Object body = args.length > 1 ? args[1] : null;
		if (body != null) {
			// StringEntity labels the body text/plain with the charset; a Content-Type in the
			// header map takes its place, which is how a JSON body goes out as JSON.
			patch.setEntity(new StringEntity(body instanceof String ? (String) body : Json.toString(body), charset));
		}
		// The body is read with EntityUtils before try-with-resources closes the client; non-2xx
		// statuses come back in the map rather than as exceptions.
		try (CloseableHttpClient client = HttpClients.createDefault()) {
			HttpResponse response = client.execute(patch);
			Map<String, Object> result = new LinkedHashMap<String, Object>(2);
			result.put("status", response.getStatusLine().getStatusCode());
			result.put("result", response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), charset));
			return result;
		} catch (IOException e) {
			throw D.e(e);
		}
	}
}
