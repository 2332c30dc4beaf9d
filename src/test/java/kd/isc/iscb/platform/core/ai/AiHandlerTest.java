package kd.isc.iscb.platform.core.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.meta.EntrySetter;
import kd.isc.iscb.platform.core.meta.PropInfo;

/**
 * The AI assistant's operations on integration objects, and the entity rules they are guarded by.
 */
public class AiHandlerTest {

	private final IscMetaExt ext = new IscMetaExt();

	@SuppressWarnings("unchecked")
	@Test
	public void propertiesOfAnIntegrationObjectAreListedWithTypeAndTitle() {
		DynamicObject meta = BusinessDataServiceHelper.newDynamicObject("isc_metadata_schema");
		meta.set("number", "AI_ORDER");
		meta.set("name", "AI_ORDER");
		meta.set("type", "TABLE");
		DynamicObjectCollection props = meta.getDynamicObjectCollection("prop_entryentity");
		for (String[] p : new String[][] { { "fid", "long", "主键" }, { "fcode", "string", "编码" } }) {
			DynamicObject row = props.addNew();
			row.set("prop_name", p[0]);
			row.set("data_type", p[1]);
			row.set("prop_label", p[2]);
		}
		SaveServiceHelper.save(new DynamicObject[] { meta });

		List<Map<String, Object>> fields = (List<Map<String, Object>>) ext.execute("isc_metadata_schema", "get_properties", meta.getPkValue());
		assertEquals(2, fields.size());
		assertEquals("fcode", fields.get(1).get("name"));
		assertEquals("string", fields.get(1).get("type"));
		assertEquals("编码", fields.get(1).get("title"));
	}

	@Test
	public void logsAndForeignEntitiesAreRefused() {
		for (String entity : new String[] { "isc_apic_log", "isc_sf_proc_inst", "bos_user" }) {
			try {
				ext.execute(entity, "query", 1L);
				fail(entity + " was allowed");
			} catch (UnsupportedOperationException expected) {
			}
		}
	}

	@Test
	public void fetchedMetadataFillsTheObjectEntries() {
		DynamicObject meta = BusinessDataServiceHelper.newDynamicObject("isc_metadata_schema");
		Map<String, Object> info = new java.util.HashMap<>();
		info.put("properties", java.util.Arrays.asList(com.alibaba.fastjson.JSON.toJSON(new PropInfo(1, "bytes", "int", "字节数"))));
		EntrySetter.PROPERTIES.init(meta, info);
		EntrySetter.ACTIONS.init(meta, info);
		DynamicObject row = meta.getDynamicObjectCollection("prop_entryentity").get(0);
		assertEquals("bytes", row.getString("prop_name"));
		assertEquals("int", row.getString("data_type"));
		assertEquals("字节数", row.getString("prop_label"));
		assertEquals(0, meta.getDynamicObjectCollection("actions_entryentity").size());
	}
}
