/*
 * Drives IscMetaExt.execute against entities saved through the host data services. Each test calls
 * one operation by entity name and operation name, then checks the returned list or map or the
 * stored state. Refused entities and operations barred in production surface as
 * UnsupportedOperationException. The trigger tests depend on DcFixture setup and set ISC_ENV_TYPE
 * to dev. They clear it in finally, so later tests run in the default production mode.
 */
package kd.isc.iscb.platform.core.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.service.ServiceFactory;
import kd.isc.iscb.platform.core.dc.DcFixture;
import kd.isc.iscb.platform.core.sf.parser.NodeCategory;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.dt.D;

/**
 * The AI assistant's operations on integration objects, and the entity rules they are guarded by.
 */
public class AiHandlerTest {

	/**
	 * JUnit 4 creates a new test instance per method, so each test gets its own handler.
	 */
	private final IscMetaExt ext = new IscMetaExt();

	@SuppressWarnings("unchecked")
	@Test
	public void propertiesOfAnIntegrationObjectAreListedWithTypeAndTitle() {
		DynamicObject meta = BusinessDataServiceHelper.newDynamicObject("isc_metadata_schema");
		meta.set("number", "AI_ORDER");
		meta.set("name", "AI_ORDER");
		meta.set("type", "TABLE");
		DynamicObjectCollection props = meta.getDynamicObjectCollection("prop_entryentity");
		// The two property rows are added in order, so the second result entry must be fcode.
		// prop_name, data_type and prop_label are expected back as name, type and title.
		for (String[] p : new String[][] { { "fid", "long", "主键" }, { "fcode", "string", "编码" } }) {
			DynamicObject row = props.addNew();
			row.set("prop_name", p[0]);
			row.set("data_type", p[1]);
			row.set("prop_label", p[2]);
		}
		SaveServiceHelper.save(new DynamicObject[] { meta });

		// The operation is given the saved primary key as its argument.
		List<Map<String, Object>> fields = (List<Map<String, Object>>) ext.execute("isc_metadata_schema", "get_properties", meta.getPkValue());
		assertEquals(2, fields.size());
		assertEquals("fcode", fields.get(1).get("name"));
		assertEquals("string", fields.get(1).get("type"));
		assertEquals("编码", fields.get(1).get("title"));
	}

	@Test
	public void logsAndForeignEntitiesAreRefused() {
		// Log tables, flow instances and a host entity outside the product must all be refused.
		// Catching the expected exception inside the loop lets it go on to the next entity.
		for (String entity : new String[] { "isc_apic_log", "isc_sf_proc_inst", "bos_user" }) {
			try {
				ext.execute(entity, "query", 1L);
				fail(entity + " was allowed");
			} catch (UnsupportedOperationException expected) {
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Test
	public void dynamicSchemaOfAConnectionTypeListsItsParametersWithTitles() {
		DynamicObject type = BusinessDataServiceHelper.newDynamicObject("isc_connection_type");
		type.set("number", "AI_CN_TYPE");
		type.set("config_form", "isc_database_link_common");
		DynamicObject param = type.getDynamicObjectCollection("params_entryentity").addNew();
		param.set("number", "tenant_code");
		param.set("name", "租户编码");
		param.set("datatype", "string");
		SaveServiceHelper.save(new DynamicObject[] { type });

		// The connection type's id is passed as a string. The link entity's dynamic schema is
		// expected to list that type's parameter rows, with number, datatype and name as name,
		// type and title.
		List<Map<String, Object>> fields = (List<Map<String, Object>>) ext.execute("isc_database_link", "get_dynamic_schema",
				String.valueOf(type.getPkValue()));
		assertEquals(1, fields.size());
		assertEquals("tenant_code", fields.get(0).get("name"));
		assertEquals("string", fields.get(0).get("type"));
		assertEquals("租户编码", fields.get(0).get("title"));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void nodeSchemasComeFromTheShippedFilesAndAnUnknownTypeGivesNull() {
		List<String> types = new java.util.ArrayList<>();
		for (NodeCategory c : NodeCategory.values()) {
			// These four categories are left out of the request. Every other node category is
			// expected to have a schema whose name equals the category.
			if (!c.name().matches("Block|LoopBlock|BillSplitting|EpmJobInvoke")) {
				types.add(c.name());
			}
		}
		// The unknown type is appended last, so the loop over all but the final entry checks only
		// real categories.
		types.add("NoSuchNode");
		Map<String, Object> input = new java.util.HashMap<>();
		input.put("types", types);
		Map<String, Object> schemas = (Map<String, Object>) ext.execute("isc_service_flow", "get_node_schemas", input);
		for (String type : types.subList(0, types.size() - 1)) {
			assertEquals(type, ((Map<String, Object>) schemas.get(type)).get("name"));
		}
		// For the Script node, the second object property must be script.
		List<Map<String, Object>> props = (List<Map<String, Object>>) ((Map<String, Object>) schemas.get("Script")).get("object_properties");
		assertEquals("script", props.get(1).get("name"));
		// An unknown type maps to null, but its key must still be present in the result.
		assertEquals(null, schemas.get("NoSuchNode"));
		assertEquals(true, schemas.containsKey("NoSuchNode"));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void startingADisabledTriggerEnablesItOutsideProduction() throws Exception {
		// The fixture is initialised first, so DcFixture.schema refers to a saved data copy
		// scheme.
		kd.isc.iscb.platform.core.dc.DcFixture.init();
		DynamicObject trigger = BusinessDataServiceHelper.newDynamicObject("isc_data_copy_trigger");
		trigger.set("number", "AI_TRG");
		trigger.set("name", "AI_TRG");
		trigger.set("enable", "0");
		trigger.set("data_copy", kd.isc.iscb.platform.core.dc.DcFixture.schema);
		SaveServiceHelper.save(new DynamicObject[] { trigger });
		Map<String, Object> input = new java.util.HashMap<>();
		input.put("id", trigger.getPkValue());
		// With ISC_ENV_TYPE unset, SystemContext reports production, and starting a disabled
		// trigger must be refused.
		try {
			ext.execute("isc_data_copy_trigger", "start", input);
			fail("started in a production environment");
		} catch (UnsupportedOperationException expected) {
		}
		// In dev, the start must set enable on the stored trigger and return a run id. That run
		// must end rather than time out.
		System.setProperty("ISC_ENV_TYPE", "dev");
		try {
			Map<String, Object> started = (Map<String, Object>) ext.execute("isc_data_copy_trigger", "start", input);
			assertEquals(true, BusinessDataServiceHelper.loadSingle(trigger.getPkValue(), "isc_data_copy_trigger").getBoolean("enable"));
			assertEquals(false, "timeout".equals(kd.isc.iscb.platform.core.dc.DcFixture.waitForEnd(started.get("id"))));
		} finally {
			System.clearProperty("ISC_ENV_TYPE");
		}
	}

	@Test
	public void autoTriggerStartedOnTheHostSchedulerHoldsItsJobAndSchedule() throws Exception {
		DcFixture.init();
		// Saves an auto trigger, disabled, with a cron schedule that fires every five minutes.
		long trigger = DcFixture.save("isc_data_copy_trigger", DcFixture.map("number", "AI_HS", "name", "AI_HS", "enable", "0",
				"data_copy", DcFixture.schema, "trigger_type", "auto", "schedule", "0 0/5 * * * ?"));
		System.setProperty("ISC_ENV_TYPE", "dev");
		// IS_ISC_SCHEDULE_ENABLE is set to false alongside dev, and the start is then expected to
		// place the job on the host scheduler. Both properties are cleared right after the call.
		System.setProperty("IS_ISC_SCHEDULE_ENABLE", "false");
		try {
			ext.execute("isc_data_copy_trigger", "start", DcFixture.map("id", trigger));
		} finally {
			System.clearProperty("ISC_ENV_TYPE");
			System.clearProperty("IS_ISC_SCHEDULE_ENABLE");
		}
		// Reads the stored row directly. enable must have become 1, the job and schedule ids must
		// both be enabled on the host scheduler, and the schedule row must point to that job.
		DataRow row = DcFixture.query("SELECT fenable, fjob_define, fjob_schedule FROM t_isc_data_copy_trigger WHERE fid=?", trigger).get(0);
		assertEquals("1", row.get("fenable"));
		String job = D.s(row.get("fjob_define"));
		String schedule = D.s(row.get("fjob_schedule"));
		assertTrue(ServiceFactory.Scheduler.isEnabled(job));
		assertTrue(ServiceFactory.Scheduler.isEnabled(schedule));
		assertEquals(job, D.s(DcFixture.query("SELECT fjob FROM t_sch_schedule WHERE fid=?", schedule).get(0).get("fjob")));
	}
}
