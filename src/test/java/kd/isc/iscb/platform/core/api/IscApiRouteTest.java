/*
 * Saves API records through DcFixture and calls OpenApiVersion2Dispatcher.route with a prefixed
 * number (script_, meta_, sf_, external_, mservice_), a caller and a parameter map. It checks the
 * data each API kind returns. It also checks refusals for disabled, unauthorised and unknown APIs,
 * and failures from bad input or a failing remote. The external test runs a local JDK HttpServer,
 * and the timer test runs ApiTimerTask and counts the log rows.
 */
package kd.isc.iscb.platform.core.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;
import kd.bos.id.IDService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.dc.DcFixture;
import kd.isc.iscb.platform.core.sf.ServiceFlowReleaser;
import kd.isc.iscb.platform.core.task.ApiTimerTask;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

/**
 * Published script, integration object, service flow, external and micro-service APIs called through the v2 route,
 * with the enable and caller rules they share; the API timer calls a script API.
 */
public class IscApiRouteTest {

	/**
	 * values are name/value pairs. enable defaults to 1 unless given, so RT_OFF keeps its 0.
	 */
	private static long api(String entity, String number, Object... values) {
		Map<String, Object> api = DcFixture.map(values);
		api.put("number", number);
		api.put("name", number);
		api.putIfAbsent("enable", "1");
		return DcFixture.save(entity, api);
	}

	/**
	 * kv becomes the request parameters, which the script reads through this.
	 */
	private static ApiResult route(String openApiNumber, String caller, Object... kv) {
		return new OpenApiVersion2Dispatcher().route(openApiNumber, caller, DcFixture.map(kv));
	}

	@Test
	public void timerCallsScriptApiWithItsResources() {
		// A custom function with parameter x that returns x * 10; it is attached below as a
		// resource.
		long fn = api("isc_custom_function", "RT_FN", "params", "x", "script", "return x * 10;");
		// The script uses 1 when a is absent. With a = 4 it returns times10(4) + 2 = 42.
		long id = api("isc_apic_script", "RT_SCRIPT", "record_log", "1", "script_tag",
				"var n = this.a == null ? 1 : this.a; times10(n) + 2");
		DynamicObject script = BusinessDataServiceHelper.loadSingle(id, "isc_apic_script");
		// The function is attached under the alias times10, the name the script calls.
		DynamicObject res = script.getDynamicObjectCollection("resources").addNew();
		res.set("res_category", "isc_custom_function");
		res.set("res_ref", fn);
		res.set("res_alias", "times10");
		SaveServiceHelper.save(new DynamicObject[] { script });

		ApiResult result = route("script_RT_SCRIPT", null, "a", 4);
		assertTrue(result.getMessage(), result.getSuccess());
		assertEquals(42, D.i(result.getData()));

		// The timer passes no a, so the script runs with n = 1. With record_log on, the routed
		// call and the timer call each leave a log row in state S, two in all.
		long timer = DcFixture.save("isc_call_api_by_timer", DcFixture.map("api", id));
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("apiTriggerId", timer);
		new ApiTimerTask().execute(RequestContext.get(), params);
		DynamicObjectCollection logs = QueryServiceHelper.query("isc_apic_log", "state,result",
				new QFilter[] { new QFilter("api", "=", id) });
		assertEquals(2, logs.size());
		for (DynamicObject log : logs) {
			assertEquals("S", log.getString("state"));
		}
	}

	@Test
	public void disabledApiAndUnauthorisedCallerAreRefused() {
		// RT_OFF is disabled and RT_AUTH requires an authorised caller. RT_NONE has no record at
		// all.
		api("isc_apic_script", "RT_OFF", "enable", "0", "script_tag", "1");
		api("isc_apic_script", "RT_AUTH", "auth_required", "1", "script_tag", "'ok'");
		// Each refusal message must name the API number or the rejected caller.
		assertTrue(route("script_RT_OFF", "erp").getMessage().contains("RT_OFF"));
		assertTrue(route("script_RT_AUTH", "intruder").getMessage().contains("intruder"));
		assertFalse(route("script_RT_NONE", null).getSuccess());
	}

	@SuppressWarnings("unchecked")
	@Test
	public void metaApiReadsTheIntegrationObjectByEqualConditions() throws Exception {
		DcFixture.init();
		DcFixture.resetTables(new Object[] { 1L, "C1", "Anna", "北京" }, new Object[] { 2L, "C2", "Bob", "杭州" });
		api("isc_apic_by_meta_schema", "RT_META", "metadata", DcFixture.srcMeta);
		// Parameters become equality conditions on the source object's fields, so fcode C2 selects
		// only Bob's row. A field the object lacks makes the call fail.
		ApiResult result = route("meta_RT_META", null, "fcode", "C2");
		assertTrue(result.getMessage(), result.getSuccess());
		List<Map<String, Object>> rows = (List<Map<String, Object>>) result.getData();
		assertEquals(1, rows.size());
		assertEquals("Bob", rows.get(0).get("fname"));
		assertFalse(route("meta_RT_META", null, "nosuch", 1).getSuccess());
	}

	@SuppressWarnings("unchecked")
	@Test
	public void flowApiRunsSyncOrStartsAsync() throws Exception {
		// An existing INTEGER simple type is reused or a new one is created, so the test works on
		// a fresh or a shared database.
		DynamicObject type = QueryServiceHelper.queryOne("isc_type_simple_value", "id",
				new QFilter[] { new QFilter("number", "=", "INTEGER") });
		long typeId = type != null ? type.getLong("id")
				: DcFixture.save("isc_type_simple_value", DcFixture.map("number", "INTEGER", "name", "INTEGER"));
		DynamicObject flow = BusinessDataServiceHelper.newDynamicObject("isc_service_flow");
		flow.set("id", IDService.get().genLongId());
		flow.set("number", "RT_FLOW");
		flow.set("name", "RT_FLOW");
		flow.set("init_mode", "MANUAL");
		flow.set("log_record_count", 1000);
		// The flow runs s to n to e, and the Script node computes x = a + 1.
		flow.set("define_json_tag", "{\"nodes\":{\"s\":{\"type\":\"ManualStarter\",\"title\":\"s\"},"
				+ "\"n\":{\"type\":\"Script\",\"title\":\"n\",\"script\":\"x = a + 1;\"},\"e\":{\"type\":\"End\",\"title\":\"e\"}},"
				+ "\"links\":{\"s_n\":{\"type\":\"Transition\",\"from\":\"s\",\"to\":\"n\"},"
				+ "\"n_e\":{\"type\":\"Transition\",\"from\":\"n\",\"to\":\"e\"}}}");
		DynamicObjectCollection vars = flow.getDynamicObjectCollection("variables");
		// a is the input parameter and x the output, both of type INTEGER.
		for (String name : new String[] { "a", "x" }) {
			DynamicObject v = vars.addNew();
			v.set("var_name", name);
			v.set("var_category", "isc_type_simple_value");
			v.set("var_type", BusinessDataServiceHelper.loadSingle(typeId, "isc_type_simple_value"));
			v.set("is_input_param", "a".equals(name));
			v.set("is_output_param", "x".equals(name));
		}
		SaveServiceHelper.save(new DynamicObject[] { flow });
		ServiceFlowReleaser.releaseDefine(flow.getLong("id"));
		api("isc_apic_by_sf", "RT_SF_SYNC", "service_flow", flow.getLong("id"));
		api("isc_apic_by_sf", "RT_SF_ASYNC", "service_flow", flow.getLong("id"), "asyn", "1");

		// The sync call returns the output variables, so a = 41 gives x = 42. The async call
		// returns the new instance in state Created. A non-numeric a must fail the sync call.
		ApiResult sync = route("sf_RT_SF_SYNC", null, "a", 41);
		assertTrue(sync.getMessage(), sync.getSuccess());
		assertEquals(42, D.i(((Map<String, Object>) sync.getData()).get("x")));
		ApiResult async = route("sf_RT_SF_ASYNC", null, "a", 1);
		assertEquals("Created", ((Map<String, Object>) async.getData()).get("state"));
		assertFalse(route("sf_RT_SF_SYNC", null, "a", "not a number").getSuccess());
	}

	@Test
	public void externalApiPostsTheDataAndReportsErrorStatus() throws Exception {
		// Port 0 takes a free port, read back through getAddress for the API URL. The handler
		// echoes "got " plus the body and answers 500 when the body contains "bad".
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/ext", ex -> {
			String in = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] out = ("got " + in).getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(in.contains("bad") ? 500 : 200, out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		});
		server.start();
		try {
			api("isc_apic_for_external_api", "RT_EXT", "url", "http://127.0.0.1:" + server.getAddress().getPort() + "/ext");
			// The parameters are posted as JSON, so a = 1 comes back as got {"a":1}. The 500 reply
			// must appear in the error message.
			assertEquals("got {\"a\":1}", route("external_RT_EXT", null, "a", 1).getData());
			assertTrue(route("external_RT_EXT", null, "bad", 1).getMessage().contains("500"));
		} finally {
			// Stopped in finally, so a failed assertion does not leave the server running.
			server.stop(0);
		}
	}

	@Test
	public void microServiceApiCallsTheServiceWithTheData() {
		// The service string names Json.toString by class name, so the call returns the parameters
		// as JSON text. A bare method name must fail.
		api("isc_apic_mservice", "RT_MS", "service", "xapi://bos.iscb." + Json.class.getName() + ".toString");
		api("isc_apic_mservice", "RT_MS_BAD", "service", "toString");
		assertEquals("{\"a\":1}", route("mservice_RT_MS", null, "a", 1).getData());
		assertFalse(route("mservice_RT_MS_BAD", null, "a", 1).getSuccess());
	}
}
