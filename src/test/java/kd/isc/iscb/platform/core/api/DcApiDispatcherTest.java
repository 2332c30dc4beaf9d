/*
 * Saves six API records once for the class. Three dispatchers are then called through a
 * WebApiContext built from a query map and a body map, and each test checks the ApiResult's
 * success flag, data and message. Each dispatcher reads a different query key for the API number:
 * apiNumber, api_number or vc_api_num. The tests rely on the DcFixture tables, scheme, trigger and
 * conversion rule; the trigger test resets the tables itself.
 */
package kd.isc.iscb.platform.core.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.api.WebApiContext;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.dc.DcFixture;
import kd.isc.iscb.util.dt.D;

/**
 * The trigger, scheme and value conversion APIs as the host's OpenAPI endpoint calls them: the API
 * record is found by the number in the query string and its settings choose the call.
 */
public class DcApiDispatcherTest {

	@BeforeClass
	public static void setUp() throws Exception {
		DcFixture.init();
		// The trigger APIs cover a synchronous EXECUTE, an asynchronous PUSH and an unsupported
		// COPY. The scheme APIs are an enabled TRANSFER and a disabled PULL, and the last record
		// binds the value conversion rule.
		api("isc_apic_by_dc_trigger", "T_EXE_SYN", "trigger", DcFixture.trigger, "execution_type", "EXECUTE", "syn", "1");
		api("isc_apic_by_dc_trigger", "T_PUSH_ASYN", "trigger", DcFixture.trigger, "execution_type", "PUSH", "syn", "0");
		api("isc_apic_by_dc_trigger", "T_BAD", "trigger", DcFixture.trigger, "execution_type", "COPY");
		api("isc_apic_by_dc_schema", "S_TRANSFER", "schema", DcFixture.schema, "type", "TRANSFER");
		api("isc_apic_by_dc_schema", "S_OFF", "schema", DcFixture.schema, "type", "PULL", "enable", "0");
		api("isc_apic_by_vc", "V_CITY", "value_conver_rule", DcFixture.rule);
	}

	/**
	 * values are read as name/value pairs, so an odd count throws ArrayIndexOutOfBoundsException.
	 * Pairs are set after the defaults, so S_OFF ends with enable 0.
	 */
	private static void api(String entity, String number, Object... values) {
		DynamicObject api = BusinessDataServiceHelper.newDynamicObject(entity);
		api.set("number", number);
		api.set("name", number);
		api.set("enable", "1");
		for (int i = 0; i < values.length; i += 2) {
			api.set((String) values[i], values[i + 1]);
		}
		SaveServiceHelper.save(new DynamicObject[] { api });
	}

	/**
	 * The body may be null; the dispatcher sees only what the context carries.
	 */
	private static ApiResult call(IBillWebApiPlugin dispatcher, Map<String, Object> query, Map<String, Object> body) {
		WebApiContext ctx = new WebApiContext();
		ctx.setQueryString(query);
		ctx.setData(body);
		return dispatcher.doCustomService(ctx);
	}

	@Test
	public void triggerApiRunsSyncOrQueuesByItsSetting() throws Exception {
		// 广州 has no conversion (杭州 gets one in the data copy test, which may run first in the same JVM)
		DcFixture.resetTables(new Object[] { 1L, "C1", "Anna", "北京" }, new Object[] { 2L, "C2", "Bob", "广州" });
		// A synchronous run returns its finished state directly. Only the 北京 row has a conversion,
		// so state P with one success is expected.
		ApiResult sync = call(new DcTriggerApiDispatcher(), DcFixture.map("apiNumber", "T_EXE_SYN"), null);
		assertTrue(sync.getSuccess());
		Map<?, ?> done = (Map<?, ?>) sync.getData();
		assertEquals("P", done.get("state"));
		assertEquals(1, D.i(done.get("success_count")));

		// The pushed row goes in under data. The asynchronous call returns a run id that
		// waitForEnd follows to S, after which the target row holds the converted city SH.
		ApiResult queued = call(new DcTriggerApiDispatcher(), DcFixture.map("apiNumber", "T_PUSH_ASYN"),
				DcFixture.map("data", Arrays.asList(DcFixture.map("fid", 7L, "fcode", "C7", "fname", "Gus", "fcity", "上海"))));
		assertTrue(queued.getSuccess());
		assertEquals("S", DcFixture.waitForEnd(((Map<?, ?>) queued.getData()).get("id")));
		assertEquals("SH", DcFixture.query("SELECT FCITY FROM TDC_TAR WHERE FCODE='C7'").get(0).get("fcity"));

		// COPY is not an accepted execution type, so the call fails and its message names the
		// type.
		ApiResult bad = call(new DcTriggerApiDispatcher(), DcFixture.map("apiNumber", "T_BAD"), null);
		assertFalse(bad.getSuccess());
		assertTrue(bad.getMessage(), bad.getMessage().contains("COPY"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void schemaApiConvertsGivenRowsAndRefusesADisabledApi() {
		// The given row is converted and returned as data, with 北京 turned into BJ.
		ApiResult r = call(new IntegrateSchemaApiDispatcher(), DcFixture.map("api_number", "S_TRANSFER"),
				DcFixture.map("data", Arrays.asList(DcFixture.map("fcode", "T1", "fname", "Tom", "fcity", "北京"))));
		assertTrue(r.getMessage(), r.getSuccess());
		assertEquals("BJ", ((List<Map<?, ?>>) r.getData()).get(0).get("fcity"));

		// A disabled API fails even when no body is sent.
		assertFalse(call(new IntegrateSchemaApiDispatcher(), DcFixture.map("api_number", "S_OFF"), null)
				.getSuccess());
	}

	@Test
	public void valueConversionApiGivesTheMappedValueOrTheMiss() {
		// A hit returns the mapped value as data. A miss is a failure whose message contains the
		// input value.
		ApiResult hit = call(new IntegrateVcApiDispatcher(), DcFixture.map("vc_api_num", "V_CITY"),
				DcFixture.map("value", "上海"));
		assertTrue(hit.getSuccess());
		assertEquals("SH", hit.getData());

		ApiResult miss = call(new IntegrateVcApiDispatcher(), DcFixture.map("vc_api_num", "V_CITY"),
				DcFixture.map("value", "深圳"));
		assertFalse(miss.getSuccess());
		assertTrue(miss.getMessage(), miss.getMessage().contains("深圳"));
	}
}
