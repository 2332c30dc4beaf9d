/*
 * Starts a local HTTP server that answers "pong" and finds a port where nothing listens. It then
 * runs CheckNetWorkThread synchronously, through run rather than start, for telnet, curl and the
 * speed test. check reads each result back from a PageCache keyed by check type and port.
 */
package kd.isc.iscb.platform.core.network;

import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import kd.bos.mvc.cache.PageCache;
import kd.isc.iscb.platform.core.dc.DcFixture;

/**
 * The network check of the connection form: telnet, curl and the connection speed test to this machine; each
 * writes its result into the page cache.
 */
public class NetworkCheckTest {

	@Test
	public void telnetCurlAndSpeedTestReportIntoThePage() throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", x -> {
			byte[] b = "pong".getBytes(StandardCharsets.UTF_8);
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		http.start();
		int closed;
		// Opening a socket on port 0 and closing it at once yields a port with no listener, for
		// the failing telnet.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		try {
			int port = http.getAddress().getPort();
			// Results start with "telnet" followed by the Chinese word for success, or for failure
			// in the next check.
			assertTrue(check("check_telnet", port, null, 0).startsWith("telnet成功"));
			assertTrue(check("check_telnet", closed, null, 0).startsWith("telnet失败"));
			String curl = check("check_curl", 0, "http://127.0.0.1:" + port + "/", 0);
			assertTrue(curl, curl.startsWith("curl成功") && curl.contains("pong"));
			long link = DcFixture.save("isc_database_link", DcFixture.map("number", "NET_CUR", "name", "NET_CUR", "database_type", "CurrentDB"));
			String speed = check("speed_test", 0, null, link);
			assertTrue(speed, speed.contains("连接测试成功"));
		} finally {
			http.stop(0);
		}
	}

	private static String check(String key, int port, String url, long link) {
		// A separate cache key for each check and port keeps the results from overwriting one
		// another.
		PageCache page = new PageCache("net-" + key + port);
		new CheckNetWorkThread("127.0.0.1", port, url, page, key, link).run();
		return page.get("check_result");
	}
}
