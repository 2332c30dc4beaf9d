/*
 * Builds a multipart/form-data request by hand over HttpURLConnection. sendMultipart takes address
 * and settings from fixed argument positions, writeForm streams each field between boundary lines,
 * and AbstractHttpFunction.read turns the response into the result; the constructor registers
 * sendMultipart as the only function.
 */
package kd.isc.iscb.platform.core.fn.ext.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.UUID;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.feature.tool.http.AbstractHttpFunction;
import kd.isc.iscb.util.script.core.AbstractToolKit;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 脚本中的 Http 工具：Http.sendMultipart(连接, 相对路径, 方法, 表单数据, 字符集, 保留, 请求头, 超时毫秒) 以 multipart/form-data
 * 发送表单（值为 byte[] 或输入流时作为文件），地址为连接的网址加相对路径（第一个参数不是连接时相对路径即完整地址）。
 * 返回 status（状态码）与 result（响应文本）。
 */
public class HttpToolKit extends AbstractToolKit {

	public HttpToolKit() {
		register(new NativeFunction() {
			@Override
			public String name() {
				return "sendMultipart";
			}

			@Override
			public Object call(ScriptContext ctx, Object[] args) {
				return sendMultipart(args);
			}
		});
	}

	@Override
	public boolean isFor(Object target) {
		// False for every target, so unlike ORMToolKit these functions are never offered for
		// calling on a value.
		return false;
	}

	/**
	 * args[4] is read without a length check, so at least five arguments are needed; args[5] is
	 * never read, while args[6] and args[7] are optional.
	 */
	private static Object sendMultipart(Object[] args) {
		String path = D.s(args[1]);
		String url = args[0] instanceof ConnectionWrapper ? ((ConnectionWrapper) args[0]).get("$website") + path : path;
		Charset charset = Charset.forName(args[4] == null ? "UTF-8" : D.s(args[4]));
		// A dashless random UUID adds 32 hex characters, making it unlikely the boundary appears
		// inside field content.
		String boundary = "----iscb" + UUID.randomUUID().toString().replace("-", "");
		try {
			HttpURLConnection cn = (HttpURLConnection) new URL(url).openConnection();
			int timeout = args.length > 7 && args[7] != null ? D.i(args[7]) : 60000;
			cn.setConnectTimeout(timeout);
			cn.setReadTimeout(timeout);
			cn.setRequestMethod(args[2] == null ? "POST" : D.s(args[2]).toUpperCase());
			cn.setDoOutput(true);
			if (args.length > 6 && args[6] instanceof Map) {
				for (Map.Entry<?, ?> h : ((Map<?, ?>) args[6]).entrySet()) {
					cn.setRequestProperty(D.s(h.getKey()), D.s(h.getValue()));
				}
			}
			// Set after the caller's headers so it replaces any Content-Type given there;
			// writeForm must use this same boundary.
			cn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			try (OutputStream out = cn.getOutputStream()) {
				writeForm(out, (Map<?, ?>) args[3], boundary, charset);
			}
			return AbstractHttpFunction.read(cn, charset);
		} catch (IOException e) {
			throw D.e(e);
		}
	}

	/**
	 * Each field becomes one part: for name a and text 1 it writes --boundary, a
	 * Content-Disposition line with name="a", a blank line, 1 and CRLF. byte[] and stream values
	 * also get filename set to the field name and an octet-stream type, null values get an empty
	 * body, and a null form yields only the closing line.
	 */
	private static void writeForm(OutputStream out, Map<?, ?> form, String boundary, Charset charset)
			throws IOException {
		if (form != null) {
			for (Map.Entry<?, ?> field : form.entrySet()) {
				Object value = field.getValue();
				boolean file = value instanceof byte[] || value instanceof InputStream;
				String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field.getKey() + "\""
						+ (file ? "; filename=\"" + field.getKey() + "\"\r\nContent-Type: application/octet-stream" : "")
						+ "\r\n\r\n";
				out.write(head.getBytes(charset));
				if (value instanceof byte[]) {
					out.write((byte[]) value);
				} else if (value instanceof InputStream) {
					out.write(((InputStream) value).readAllBytes());
				} else if (value != null) {
					out.write(D.s(value).getBytes(charset));
				}
				out.write("\r\n".getBytes(charset));
			}
		}
		out.write(("--" + boundary + "--\r\n").getBytes(charset));
	}
}
