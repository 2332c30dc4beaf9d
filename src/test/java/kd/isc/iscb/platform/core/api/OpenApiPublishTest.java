/*
 * Each publishing test saves an integration API record with api, turns it into an open platform
 * service with publish, and reads the stored service rows back with rows. The builder is chosen
 * from the record's entity, so one helper path covers every API kind. Later tests use the web API
 * parameter classes, the script parser, the dispatcher and the type mapping directly, without
 * publishing. Records are saved and reloaded before they are published, so the builder always sees
 * stored data rather than the object built in memory.
 */
package kd.isc.iscb.platform.core.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.api.openapi.v2.OpenApiField;
import kd.isc.iscb.platform.core.api.openapi.v2.OpenApiVersion2BuilderFactory;
import kd.isc.iscb.platform.core.api.quick.HttpItem;
import kd.isc.iscb.platform.core.api.webapi.Util;
import kd.isc.iscb.platform.core.api.webapi.WebReqBody;
import kd.isc.iscb.platform.core.api.webapi.WebUrlParam;
import kd.isc.iscb.platform.core.dc.DcFixture;

/**
 * Publishing each kind of integration API as an open platform (v2) API, and the parameter rules the
 * published rows and web API calls rest on.
 */
public class OpenApiPublishTest {

	/**
	 * Creates, saves and reloads one API record of the given entity. The number also sets the name
	 * and the namespace, which is "urn:" + number. The values argument holds alternating field
	 * names and values, so it must have an even length: with an odd length the last name has no
	 * value and reading past the end throws.
	 */
	private static DynamicObject api(String entity, String number, Object... values) {
		DynamicObject api = BusinessDataServiceHelper.newDynamicObject(entity);
		api.set("number", number);
		api.set("name", number + " name");
		api.set("namespace", "urn:" + number);
		for (int i = 0; i < values.length; i += 2) {
			api.set((String) values[i], values[i + 1]);
		}
		SaveServiceHelper.save(new DynamicObject[] { api });
		// Reloading by primary key hands publish the stored form of the record, the same form the
		// builder gets outside tests.
		return BusinessDataServiceHelper.loadSingle(api.getPkValue(), entity);
	}

	private static DynamicObject publish(DynamicObject api) {
		// The factory picks the builder from the record's kind, and that builder saves the
		// service. The returned object carries the published number, URL and class name that the
		// first test checks.
		return OpenApiVersion2BuilderFactory.getBuilder(api).buildApiServiceAndSave(api);
	}

	private static DynamicObjectCollection rows(DynamicObject svc, String entry) {
		// Reloads the published service by its key, so entries are read as stored and not from the
		// object that publish returned.
		DynamicObject saved = BusinessDataServiceHelper.loadSingle(svc.getPkValue(), "openapi_customapi");
		return saved.getDynamicObjectCollection(entry);
	}

	@Test
	public void eachKindIsPublishedUnderItsPrefixedNumberOnce() {
		// Pairs of API entity and the prefix of its published number. Each record is numbered
		// "PUB_" + prefix, so isc_apic_by_vc gives the record PUB_vc_ and the published number
		// vc_PUB_vc_.
		Object[][] kinds = { { "isc_apic_script", "script_" }, { "isc_apic_by_meta_schema", "meta_" },
				{ "isc_apic_by_dc_schema", "dcschema_" }, { "isc_apic_by_dc_trigger", "dctrigger_" }, { "isc_apic_by_vc", "vc_" },
				{ "isc_apic_by_sf", "sf_" }, { "isc_apic_for_external_api", "external_" }, { "isc_apic_mservice", "mservice_" },
				{ "isc_apic_webapi", "webapi_" } };
		for (Object[] kind : kinds) {
			DynamicObject api = api((String) kind[0], "PUB_" + kind[1]);
			DynamicObject svc = publish(api);
			String number = kind[1] + "PUB_" + kind[1];
			assertEquals(number, svc.getString("number"));
			assertEquals("/v2/iscb/route/" + number, svc.getString("urlformat"));
			assertEquals("kd.isc.iscb.platform.core.api.OpenApiVersion2Dispatcher", svc.getString("classname"));
			assertEquals("urn:PUB_" + kind[1], svc.getString("namespace"));
			// Publishing the same record a second time must reuse its service: the query by number
			// below still finds exactly one row.
			publish(api);
			assertEquals(1, QueryServiceHelper.query("openapi_customapi", "id", new QFilter[] { new QFilter("number", "=", number) }).size());
			// The prefix also resolves backwards: ApiClassify maps the published number to the
			// entity it came from.
			assertEquals(kind[0], ApiClassify.getByOpenApiNumber(number).getEntity());
		}
	}

	@Test
	public void pushKindsTakeADataListAndValueConversionTakesAValue() {
		// A trigger run as PUSH publishes one required body parameter named data, a multi-valued
		// Struct.
		DynamicObjectCollection in = rows(publish(api("isc_apic_by_dc_trigger", "PUB_PUSH", "execution_type", "PUSH")), "bodyentryentity");
		assertEquals(1, in.size());
		assertEquals("data", in.get(0).getString("paramname"));
		assertEquals("Struct", in.get(0).getString("paramtype"));
		assertTrue(in.get(0).getBoolean("is_req_mul_value"));
		assertEquals("1", in.get(0).getString("must"));

		// The same kind run as EXECUTE publishes no body parameter at all.
		assertEquals(0, rows(publish(api("isc_apic_by_dc_trigger", "PUB_EXEC", "execution_type", "EXECUTE")), "bodyentryentity").size());

		// Value conversion takes a single body parameter named value and answers with a String.
		DynamicObject vc = publish(api("isc_apic_by_vc", "PUB_VC2"));
		assertEquals("value", rows(vc, "bodyentryentity").get(0).getString("paramname"));
		assertEquals("String", rows(vc, "respentryentity").get(0).getString("respparamtype"));
	}

	@Test
	public void webApiRowsGroupQueryHeadAndBodyAndDropFixedValues() {
		DynamicObject api = BusinessDataServiceHelper.newDynamicObject("isc_apic_webapi");
		api.set("number", "PUB_WEB_ROWS");
		api.set("name", "rows");
		DynamicObjectCollection url = api.getDynamicObjectCollection("web_url_params");
		// Arguments are id, parent id, seq, field prefix, name, type and fixed value. A parent id
		// of 0 marks a top-level row.
		row(url.addNew(), 11L, 0L, 1, "url_param", "page", "int", null);
		// Because lang has a fixed value, it is left out of the published parameters.
		row(url.addNew(), 12L, 0L, 2, "url_param", "lang", "string", "zh");
		DynamicObjectCollection body = api.getDynamicObjectCollection("web_req_body");
		row(body.addNew(), 21L, 0L, 1, "req_b_param", "order", "struct", null);
		// Parent id 21 puts code under order.
		row(body.addNew(), 22L, 21L, 2, "req_b_param", "code", "string", null);
		SaveServiceHelper.save(new DynamicObject[] { api });
		DynamicObject svc = publish(BusinessDataServiceHelper.loadSingle(api.getPkValue(), "isc_apic_webapi"));

		Map<String, DynamicObject> byName = new HashMap<>();
		for (DynamicObject r : rows(svc, "bodyentryentity")) {
			byName.put(r.getString("paramname"), r);
		}
		assertEquals(5, byName.size()); // queryParam, page, body, order, code (lang has a fixed value, no head)
		assertNull(byName.get("lang"));
		// URL parameters hang under a generated queryParam head, so page's parent id is that
		// head's id.
		assertEquals(byName.get("queryParam").getLong("id"), byName.get("page").getLong("pid"));
		assertEquals(byName.get("order").getLong("id"), byName.get("code").getLong("pid"));
		// Level 3 here counts the body head, then order, then code.
		assertEquals("3", byName.get("code").getString("body_level"));
		// The web API type int is published as Integer.
		assertEquals("Integer", byName.get("page").getString("paramtype"));
	}

	/**
	 * Fills one parameter row. Field names are the prefix followed by _name, _type and _value.
	 */
	private static void row(DynamicObject r, long id, long pid, int seq, String prefix, String name, String type, String value) {
		r.set("id", id);
		r.set("pid", pid);
		r.set("seq", seq);
		r.set(prefix + "_name", name);
		r.set(prefix + "_type", type);
		r.set(prefix + "_value", value);
	}

	@Test
	public void bodyParamsNarrowTypesNestStructsAndRejectPassingFixedValues() {
		DynamicObject api = BusinessDataServiceHelper.newDynamicObject("isc_apic_webapi");
		DynamicObjectCollection body = api.getDynamicObjectCollection("web_req_body");
		row(body.addNew(), 1L, 0L, 1, "req_b_param", "qty", "int", null);
		row(body.addNew(), 2L, 0L, 2, "req_b_param", "src", "string", "erp");
		row(body.addNew(), 3L, 0L, 3, "req_b_param", "order", "struct", null);
		row(body.addNew(), 4L, 3L, 4, "req_b_param", "code", "string", null);
		WebReqBody params = new WebReqBody(body);
		Map<String, Object> ctx = new HashMap<>();
		ctx.put("qty", "12");
		Map<String, Object> order = new HashMap<>();
		order.put("code", 7);
		ctx.put("order", order);
		// eval turns qty's "12" into the int 12, fills src from its fixed value, and turns the
		// nested code 7 into "7" to match its string type.
		Map<String, Object> result = params.eval(ctx, false);
		assertEquals(12, result.get("qty"));
		assertEquals("erp", result.get("src"));
		assertEquals("7", ((Map<?, ?>) result.get("order")).get("code"));
		assertEquals(2, params.getExampleParamMap().size()); // src has a fixed value

		// A caller's value for a fixed parameter is refused, and the error names that parameter.
		ctx.put("src", "other");
		try {
			params.eval(ctx, false);
			throw new AssertionError("a fixed value was overridden");
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().contains("src"));
		}
	}

	@Test
	public void urlScriptAddsTheWebsiteOnlyToRelativePaths() {
		// With no URL parameters, a path that starts with / gets $website put in front of it,
		// while an absolute URL stays a literal.
		WebUrlParam none = new WebUrlParam(BusinessDataServiceHelper.newDynamicObject("isc_apic_webapi").getDynamicObjectCollection("web_url_params"));
		assertEquals("var url = $website + \"/api/x\";\n", none.generateUrlScript("/api/x"));
		assertEquals("var url = \"http://127.0.0.1:1/a\";\n", none.generateUrlScript("http://127.0.0.1:1/a"));
	}

	@Test
	public void recordedScriptRequestIsNotSent() {
		// Parses the arguments of an HttpAccess call into an HttpItem. The assertions only read
		// the parsed url, method, body and Content-Type header.
		HttpItem item = Util.generateHttpItemFromIscScript("HttpAccess('http://127.0.0.1:9/x', 'POST', '{\"a\":1}', 'UTF-8', null, {'Content-Type':'application/json'}, 1000)");
		assertEquals("http://127.0.0.1:9/x", item.getUrl());
		assertEquals("POST", item.getMethod());
		assertEquals("{\"a\":1}", item.getBody());
		assertEquals("application/json", item.getHeaders().get("Content-Type"));
	}

	@Test
	public void publishedValueConversionApiIsRoutedAndLogged() throws Exception {
		DcFixture.init();
		// DcFixture.init runs first because DcFixture.rule, linked here as the conversion rule, is
		// read after it. record_log "1" asks for a log row of each call.
		DynamicObject api = api("isc_apic_by_vc", "ROUTE_VC", "value_conver_rule", DcFixture.rule, "record_log", "1", "enable", "1");
		String number = publish(api).getString("number");
		Map<String, Object> body = new HashMap<>();
		body.put("value", "北京");
		// Routes by the published number with the body map. The result data is the value converted
		// by the linked rule.
		ApiResult result = new OpenApiVersion2Dispatcher().route(number, null, body);
		assertTrue(result.getMessage(), result.getSuccess());
		assertEquals("BJ", result.getData());
		// The log row is keyed by the API record, and S is the state this test expects for a
		// successful call.
		DynamicObject log = QueryServiceHelper.queryOne("isc_apic_log", "state,result", new QFilter[] { new QFilter("api", "=", api.getPkValue()) });
		assertEquals("S", log.getString("state"));
		// A number that no published API carries gives an unsuccessful result instead of an
		// exception.
		assertFalse(new OpenApiVersion2Dispatcher().route("script_ANY", null, body).getSuccess());
	}

	@Test
	public void iscTypesMapToOpenPlatformTypes() {
		// The mapping accepts upper-case names such as DATETIME, and any unknown name falls back
		// to Object.
		assertEquals("Long", OpenApiField.structTypeToOpenApiType("long").type());
		assertEquals("Date", OpenApiField.structTypeToOpenApiType("DATETIME").type());
		assertEquals("File", OpenApiField.structTypeToOpenApiType("ierp_file").type());
		assertEquals("Object", OpenApiField.structTypeToOpenApiType("nonsense").type());
	}
}
