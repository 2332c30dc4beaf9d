/*
 * Tests connection types defined by scripts and run by WebApiConnectionFactory, against a JDK
 * HttpServer on a free port. start saves the type TEST_WEBAPI, whose login script fetches a token
 * from /login and whose invoke script adds that session as a query parameter. It then saves a link
 * to the server. The logins counter counts hits on /login. /orders accepts only token-1, the first
 * token issued, so a second login would make the calls fail.
 */
package kd.isc.iscb.platform.core.connector.webapi;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ConnectorTestUtil;

/**
 * A scripted web API connection type against a local HTTP server: the login script runs once, the
 * session it returns is reused by every call.
 */
public class WebApiConnectionTest {

	private static HttpServer server;
	private static final AtomicInteger logins = new AtomicInteger();
	private static long link;

	@BeforeClass
	public static void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// Each hit returns a new token-N, with N counting from 1.
		server.createContext("/login", ex -> reply(ex, 200, "token-" + logins.incrementAndGet()));
		server.createContext("/orders", ex -> {
			// getQuery can be null, and String.valueOf turns that into text, so the comparison
			// fails instead of throwing. Any token other than token-1 gets 401.
			boolean ok = String.valueOf(ex.getRequestURI().getQuery()).equals("token=token-1");
			reply(ex, ok ? 200 : 401, ok ? "[{\"number\":\"SO-1\"}]" : "bad token");
		});
		server.start();

		Map<String, Object> type = new HashMap<String, Object>();
		type.put("number", "TEST_WEBAPI");
		type.put("name", "TEST_WEBAPI");
		type.put("factory_class", WebApiConnectionFactory.class.getName());
		type.put("login_script_tag", "TestHttp($website + '/login')");
		type.put("refresh_script_tag", "$session");
		// $session brings the login result into the call. For example, service orders with session
		// token-1 requests /orders?token=token-1.
		type.put("invoke_script_tag", "TestHttp($website + '/' + $service + '?token=' + $session)");
		type.put("test_script_tag", "TestHttp($website + '/login')");
		type.put("script_extension_tag", TestHttp.class.getName());
		ConnectorTestUtil.save("isc_connection_type", type);

		Map<String, Object> v = new HashMap<String, Object>();
		v.put("number", "WEBAPI_LOCAL");
		v.put("name", "WEBAPI_LOCAL");
		v.put("database_type", "TEST_WEBAPI");
		v.put("http_protocal", "http");
		v.put("server_ip", "localhost");
		v.put("server_port", String.valueOf(server.getAddress().getPort()));
		link = ConnectorTestUtil.save("isc_database_link", v);
	}

	private static void reply(HttpExchange ex, int code, String body) throws java.io.IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		// The content length is the byte count of the UTF-8 body, not the length of the string.
		ex.sendResponseHeaders(code, b.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	@Test
	public void callWithLoginAndSession() {
		ConnectionManager.pushResLicense(true);
		try {
			ConnectionWrapper cn = ConnectionManager.getConnection(link);
			// Two calls share one login. A second login would issue token-2, which /orders
			// refuses, and the counter would read 2.
			Object first = cn.getFactory().callService(cn, "orders", Collections.<String, Object> emptyMap(), null);
			Object second = cn.getFactory().callService(cn, "orders", Collections.<String, Object> emptyMap(), null);
			assertEquals("[{\"number\":\"SO-1\"}]", first);
			assertEquals(first, second);
			// The other test's login script is a literal, so it adds no login, whichever test runs
			// first.
			assertEquals(1, logins.get());
		} finally {
			ConnectionManager.popResLicense();
		}
	}

	/**
	 * A link with dynamic URLs: a service that starts with its template is filled from the call's
	 * parameters.
	 */
	@Test
	public void dynamicServiceStartingWithTemplate() {
		// Added to the already running server. This handler does not check any session.
		server.createContext("/items", ex -> reply(ex, 200, "items"));
		Map<String, Object> type = new HashMap<String, Object>();
		type.put("number", "TEST_WEBAPI_DYNAMIC");
		type.put("name", "TEST_WEBAPI_DYNAMIC");
		type.put("factory_class", WebApiConnectionFactory.class.getName());
		// The login is a fixed string, so this type never calls /login.
		type.put("login_script_tag", "'no-session'");
		type.put("refresh_script_tag", "$session");
		type.put("invoke_script_tag", "TestHttp($website + '/' + $service)");
		type.put("script_extension_tag", TestHttp.class.getName());
		ConnectorTestUtil.save("isc_connection_type", type);
		Map<String, Object> v = new HashMap<String, Object>();
		v.put("number", "WEBAPI_DYNAMIC");
		v.put("name", "WEBAPI_DYNAMIC");
		v.put("database_type", "TEST_WEBAPI_DYNAMIC");
		v.put("http_protocal", "http");
		v.put("server_ip", "localhost");
		v.put("server_port", String.valueOf(server.getAddress().getPort()));
		// attr9 set to dynamic_url_enabled turns on filling of the service template from the
		// call's parameters.
		v.put("attr9", "dynamic_url_enabled");
		long dynamic = ConnectorTestUtil.save("isc_database_link", v);
		ConnectionManager.pushResLicense(true);
		try (ConnectionWrapper cn = ConnectionManager.getConnection(dynamic)) {
			Map<String, Object> params = Collections.<String, Object> singletonMap("res", "items");
			// "#{res}" with res = items becomes the service items, so the invoke script fetches
			// /items and gets "items".
			assertEquals("items", cn.getFactory().callService(cn, "#{res}", params, null));
		} finally {
			ConnectionManager.popResLicense();
		}
	}
}
