/*
 * Runs reachability checks against a CheckBean and returns a CheckResult holding a success flag, a
 * message and the elapsed milliseconds. ping uses InetAddress.isReachable, telnet opens and closes
 * a TCP socket, and curl sends an HTTP GET through HttpURLConnection. Exceptions are caught and
 * turned into failed results by failed, so they do not reach the caller.
 */
package kd.isc.iscb.util.network;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import kd.bos.dataentity.resource.ResManager;

/**
 * 数据源的网络检测：ping（主机可达）、telnet（端口可连）、curl（HTTP GET）。
 */
public final class CheckNetWorkUtil {

	private CheckNetWorkUtil() {
	}

	public static CheckResult ping(CheckBean bean) {
		long start = System.currentTimeMillis();
		try {
			// A host name that cannot be resolved throws and becomes a failed result; a resolved
			// but unreachable host returns false with the localized message.
			boolean ok = InetAddress.getByName(bean.getHost()).isReachable(bean.getTimeout());
			String msg = ok ? ResManager.loadKDString("主机%s可以访问。", "CheckNetWorkUtil_0", "isc-iscb-platform-core", new Object[0])
					: ResManager.loadKDString("主机%s无法访问。", "CheckNetWorkUtil_1", "isc-iscb-platform-core", new Object[0]);
			return new CheckResult(ok, String.format(msg, bean.getHost()), System.currentTimeMillis() - start);
		} catch (Exception e) {
			return failed(e, start);
		}
	}

	public static CheckResult telnet(CheckBean bean) {
		long start = System.currentTimeMillis();
		try (Socket socket = new Socket()) {
			// Success only means the TCP connect finished within the timeout; nothing is sent on
			// the socket.
			socket.connect(new InetSocketAddress(bean.getHost(), bean.getPort()), bean.getTimeout());
			return new CheckResult(true, bean.getHost() + ":" + bean.getPort(), System.currentTimeMillis() - start);
		} catch (Exception e) {
			return failed(e, start);
		}
	}

	/**
	 * 收到HTTP响应即为成功；说明为状态行加响应内容。
	 */
	public static CheckResult curl(CheckBean bean) {
		long start = System.currentTimeMillis();
		try {
			HttpURLConnection cn = (HttpURLConnection) new URL(bean.getHost()).openConnection();
			cn.setConnectTimeout(bean.getTimeout());
			cn.setReadTimeout(bean.getTimeout());
			try {
				int code = cn.getResponseCode();
				// Codes of 400 and above still count as success; their body is read from the error
				// stream, which may be null and then gives an empty body.
				InputStream in = code >= 400 ? cn.getErrorStream() : cn.getInputStream();
				String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
				return new CheckResult(true, "HTTP " + code + "\r\n" + body, System.currentTimeMillis() - start);
			} finally {
				// Disconnect runs even when reading fails, before the outer catch builds the
				// failed result.
				cn.disconnect();
			}
		} catch (Exception e) {
			return failed(e, start);
		}
	}

	private static CheckResult failed(Exception e, long start) {
		// The exception's toString is used when it has no message, so the result text is never
		// null.
		return new CheckResult(false, e.getMessage() == null ? e.toString() : e.getMessage(), System.currentTimeMillis() - start);
	}
}
