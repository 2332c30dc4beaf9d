/*
 * Sends one HttpURLConnection request per script call and returns a two-entry map of status and
 * result. Subclasses only reorder their script arguments into send. send resolves the charset,
 * timeout, method and headers, writes the optional body through toBytes, and then hands the
 * connection to read. IOExceptions are rethrown through D.e.
 */
package kd.isc.iscb.util.script.feature.tool.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.script.ScriptContext;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * HTTP script functions: each sends one request and gives status (the response code) and result (the response
 * text). A body that is not text, bytes or a stream is sent as JSON. Charset defaults to UTF-8, timeout (ms) to
 * 60000.
 */
public abstract class AbstractHttpFunction implements NativeFunction {

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		// The script context is dropped; subclasses see only the argument array.
		return call(args);
	}

	protected abstract Object call(Object[] args);

	/**
	 * A null array and missing trailing arguments both read as null, which send treats as "use the
	 * default".
	 */
	protected static Object arg(Object[] args, int index) {
		return args != null && args.length > index ? args[index] : null;
	}

	protected static Map<String, Object> send(Object url, Object method, Object data, Object charset, Object head,
			Object timeout) {
		// The charset is resolved before any connection is made. An unknown name therefore fails
		// with the JDK's unchecked charset exception, outside the IOException handler.
		Charset cs = Charset.forName(charset == null ? "UTF-8" : D.s(charset));
		try {
			HttpURLConnection cn = (HttpURLConnection) new URL(D.s(url)).openConnection();
			// One value bounds both the connect and the read wait. Per HttpURLConnection, 0 means
			// no limit.
			int ms = timeout == null ? 60000 : D.i(timeout);
			cn.setConnectTimeout(ms);
			cn.setReadTimeout(ms);
			cn.setRequestMethod(method == null ? "GET" : D.s(method).toUpperCase());
			// Headers are applied only when head is a Map; any other value is silently ignored.
			if (head instanceof Map) {
				for (Map.Entry<?, ?> h : ((Map<?, ?>) head).entrySet()) {
					cn.setRequestProperty(D.s(h.getKey()), D.s(h.getValue()));
				}
			}
			// Output is enabled only for a non-null body. The body is written in full, and its
			// stream closed, before read asks for the response code.
			if (data != null) {
				cn.setDoOutput(true);
				try (OutputStream out = cn.getOutputStream()) {
					out.write(toBytes(data, cs));
				}
			}
			return read(cn, cs);
		} catch (IOException e) {
			throw D.e(e);
		}
	}

	/**
	 * The response of a sent request: status and result (the body text, also of an error response).
	 */
	public static Map<String, Object> read(HttpURLConnection cn, Charset charset) throws IOException {
		Map<String, Object> result = new LinkedHashMap<String, Object>(2);
		int status = cn.getResponseCode();
		result.put("status", status);
		// From status 400 on, the error stream is read, so error bodies still come back as result.
		// getErrorStream may return null, which leaves result null.
		try (InputStream in = status >= 400 ? cn.getErrorStream() : cn.getInputStream()) {
			result.put("result", in == null ? null : new String(in.readAllBytes(), charset));
		}
		return result;
	}

	/**
	 * A byte[] is sent as it is. A stream is drained fully but not closed here. Text is encoded
	 * with the charset, and any other value is serialised with Json.toString first.
	 */
	private static byte[] toBytes(Object data, Charset cs) throws IOException {
		if (data instanceof byte[]) {
			return (byte[]) data;
		}
		if (data instanceof InputStream) {
			return ((InputStream) data).readAllBytes();
		}
		return (data instanceof CharSequence ? data.toString() : Json.toString(data)).getBytes(cs);
	}
}
