/*
 * Starts a loopback HTTP server with /login and /orders, saves a connection type, a link, a data
 * source and a web API record that point at it, and calls the API by number through
 * WebApiDispatcher. The login script posts to /login and keeps the token as the session, which the
 * API sends as the X-Token header. /orders reports code 0 only when that token arrives and the
 * query is not page=0. One call therefore passes the API's assertion and the other fails it. setUp
 * must run before any test, because the records hold the server's port, which is chosen at start.
 */
package kd.isc.iscb.platform.core.api.webapi;

import static kd.isc.iscb.platform.core.connector.ConnectorTestUtil.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.IDService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectorTestUtil;
import kd.isc.iscb.platform.core.connector.webapi.WebApiConnectionFactory;
import kd.isc.iscb.platform.core.fn.ext.Functions;

/**
 * A web API of a web API link, called through the dispatcher: the link's login script gets the session, the
 * generated invoke script sends the header, body and URL parameters with HttpAccess, the response is formatted and
 * asserted.
 */
public class WebApiDispatcherTest {
	/**
	 * Shared by both tests; tearDown stops it.
	 */
	private static HttpServer server;

	@BeforeClass
	public static void setUp() throws Exception {
		// Functions.init runs before any script is generated or run.
		Functions.init();
		// Port 0 lets the system choose a free port, which is read back with
		// getAddress().getPort().
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/login", ex -> reply(ex, "{\"token\":\"tk-1\"}"));
		server.createContext("/orders", ex -> {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// The call counts as good only when the login token came back as X-Token and the query
			// is anything but page=0. The reply echoes the query and the raw body.
			boolean ok = "tk-1".equals(ex.getRequestHeaders().getFirst("X-Token")) && !"page=0".equals(ex.getRequestURI().getQuery());
			reply(ex, "{\"code\":\"" + (ok ? "0" : "9")
					+ "\",\"query\":\"" + ex.getRequestURI().getQuery() + "\",\"echo\":" + body + ",\"extra\":1}");
		});
		server.start();

		// The login script posts {} to /login and takes the token field as the session. The
		// refresh script returns $session unchanged, and the test script checks that /login
		// answers with status 200.
		ConnectorTestUtil.save("isc_connection_type", values("number", "WEBAPI_T", "name", "WEBAPI_T", "factory_class",
				WebApiConnectionFactory.class.getName(), "login_script_tag",
				"FastJsonParse(HttpPost($website + '/login', '{}', {'Content-Type': 'application/json'}).result).token",
				"refresh_script_tag", "$session", "test_script_tag", "HttpGet($website + '/login', null).status == 200"));
		// Protocol, IP and port point the link at the test server.
		long link = ConnectorTestUtil.save("isc_database_link", values("number", "WEBAPI_L", "name", "WEBAPI_L", "database_type",
				"WEBAPI_T", "http_protocal", "http", "server_ip", "127.0.0.1", "server_port",
				String.valueOf(server.getAddress().getPort())));
		long ds = ConnectorTestUtil.save("isc_data_source", values("number", "WEBAPI_DS", "name", "WEBAPI_DS", "dblink", link));

		DynamicObject api = BusinessDataServiceHelper.newDynamicObject("isc_apic_webapi");
		set(api, values("number", "ORDERS_API", "name", "ORDERS_API", "group", ds, "method", "POST", "url_prefix",
				"http://127.0.0.1:" + server.getAddress().getPort(), "url_path", "/orders", "charset", "UTF-8",
				"timeout", 5000, "need_format_result", "1"));
		// The URL parameter page has no fixed value and the type int, so callers must supply it.
		row(api, "web_url_params", "url_param_", "page", null, "int");
		row(api, "web_req_header", "req_h_param_", "Content-Type", "application/json", "string");
		// The value $session places the login token in the X-Token header.
		row(api, "web_req_header", "req_h_param_", "X-Token", "$session", "string");
		row(api, "web_req_body", "req_b_param_", "number", null, "string");
		row(api, "web_resp_body", "resp_b_param_", "code", null, "string");
		row(api, "web_resp_body", "resp_b_param_", "query", null, "string");
		row(api, "web_resp_body", "resp_b_param_", "echo", null, "string");
		// The API's assertion: when code is not '0', the call fails with "bad code", which
		// failedAssertionIsReported looks for.
		DynamicObject a = api.getDynamicObjectCollection("assert_entryentity").addNew();
		a.set("assert_name", "code");
		a.set("assert_condition", "code == '0'");
		a.set("assert_failed_content", "bad code");
		// the script the designer generates for these parameters
		api.set("invoke_script_tag", new WebApi("POST", api.getString("url_prefix") + "/orders", api).getInvokeScript());
		// Saved through the form save operation, so the operation plug-ins run as they do for a
		// form.
		ConnectorTestUtil.save(api, Collections.<String, Object> emptyMap());
	}

	@AfterClass
	public static void tearDown() {
		server.stop(0);
	}

	private static void reply(com.sun.net.httpserver.HttpExchange ex, String body) throws java.io.IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		// Sends the exact length before the body, and try-with-resources closes the stream, which
		// ends the exchange.
		ex.sendResponseHeaders(200, b.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}

	private static void set(DynamicObject o, Map<String, Object> values) {
		for (Map.Entry<String, Object> e : values.entrySet()) {
			o.set(e.getKey(), e.getValue());
		}
	}

	private static void row(DynamicObject api, String entry, String prefix, String name, String value, String type) {
		DynamicObjectCollection rows = api.getDynamicObjectCollection(entry);
		DynamicObject r = rows.addNew();
		// the parameters are keyed by their row ids (a parent's id is the pid of its children)
		r.set("id", IDService.get().genLongId());
		// seq is the size after addNew, so rows are numbered from 1 in the order they are added.
		r.set("seq", rows.size());
		r.set(prefix + "name", name);
		r.set(prefix + "value", value);
		r.set(prefix + "type", type);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void callWithHeaderBodyAndUrlParams() {
		// A push paired with a pop in finally, so the pushed license does not carry over into the
		// next test.
		ConnectionManager.pushResLicense(true);
		try {
			// Passes body values, null and URL values. page 2 reaches the server as the query
			// page=2, and the echoed body holds SO-7.
			Map<String, Object> r = (Map<String, Object>) WebApiDispatcher.execute("ORDERS_API", values("number", "SO-7"), null,
					values("page", 2));
			assertEquals("0", r.get("code"));
			assertEquals("page=2", r.get("query"));
			assertTrue(String.valueOf(r.get("echo")).contains("SO-7"));
		} finally {
			ConnectionManager.popResLicense();
		}
	}

	@Test
	public void failedAssertionIsReported() {
		ConnectionManager.pushResLicense(true);
		try {
			// page=0 makes the server reply with code 9, so the API's assertion fails and its
			// message travels up in the exception.
			WebApiDispatcher.execute("ORDERS_API", values("number", "SO-8"), null, values("page", 0));
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("bad code"));
		} finally {
			ConnectionManager.popResLicense();
		}
	}
}
