/*
 * Checks the upstream and downstream lists that IscTopologyEnum gives for integration records
 * built by DcFixture. Each entry is a string of the entity name, record id and enable flag, joined
 * by commas. DcFixture.init must run first. It supplies a scheme with its trigger, source and
 * target metadata schemas and value conversion rule. DcFixture.save then adds records that point
 * at those schemas. Each relation is looked up from both of its ends.
 */
package kd.isc.iscb.platform.core.connector.ischub.topology;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

import kd.isc.iscb.platform.core.connector.ischub.topology.impl.IscTopologyEnum;
import kd.isc.iscb.platform.core.dc.DcFixture;

/**
 * The topology of an integration scheme: its trigger upstream; its metadata schemas and value conversion rule
 * downstream. A metadata API and the metadata schema it publishes name each other, and so do an event API call or a
 * bill message publication and the schema it stands on.
 */
public class TopologyTest {

	@Test
	public void schemeTopologyNamesItsNeighbours() throws Exception {
		DcFixture.init();
		// valueOf takes the entity name, and getTopology takes the record id.
		ISCEventTopology t = IscTopologyEnum.valueOf("isc_data_copy").getTopology(DcFixture.schema);
		List<String> up = t.getUpStreamList();
		List<String> down = t.getDownStreamList();
		// The trailing 1 is the enable flag of the neighbouring record.
		assertTrue(up.toString(), up.contains("isc_data_copy_trigger," + DcFixture.trigger + ",1"));
		assertTrue(down.toString(), down.contains("isc_metadata_schema," + DcFixture.srcMeta + ",1"));
		assertTrue(down.toString(), down.contains("isc_metadata_schema," + DcFixture.tarMeta + ",1"));
		assertTrue(down.toString(), down.contains("isc_value_conver_rule," + DcFixture.rule + ",1"));
	}

	@Test
	public void metaApiAndItsSchemaNameEachOther() throws Exception {
		DcFixture.init();
		// The API points at srcMeta through its metadata field. The schema must then list the API
		// upstream, and the API's downstream list must be exactly that schema.
		long api = DcFixture.save("isc_apic_by_meta_schema", DcFixture.map("number", "TP_META", "enable", "1", "metadata", DcFixture.srcMeta));
		List<String> up = IscTopologyEnum.valueOf("isc_metadata_schema").getTopology(DcFixture.srcMeta).getUpStreamList();
		assertTrue(up.toString(), up.contains("isc_apic_by_meta_schema," + api + ",1"));
		assertEquals(Collections.singletonList("isc_metadata_schema," + DcFixture.srcMeta + ",1"),
				IscTopologyEnum.valueOf("isc_apic_by_meta_schema").getTopology(api).getDownStreamList());
	}

	@Test
	public void eventCallAndBillPublicationStandBelowTheirSchema() throws Exception {
		DcFixture.init();
		long api = DcFixture.save("isc_apic_script", DcFixture.map("number", "TP_SCRIPT", "enable", "1"));
		long evt = DcFixture.save("isc_call_api_by_evt", DcFixture.map("number", "TP_EVT", "enable", "1", "metaschema", DcFixture.tarMeta, "api", api));
		// The publication is saved with enable 0, so its entry must end in ",0". The flag comes
		// from the record and is not fixed at 1.
		long pub = DcFixture.save("isc_mq_bill_data_pub", DcFixture.map("number", "TP_PUB", "enable", "0", "meta_data", DcFixture.tarMeta));
		List<String> down = IscTopologyEnum.valueOf("isc_metadata_schema").getTopology(DcFixture.tarMeta).getDownStreamList();
		assertTrue(down.toString(), down.contains("isc_call_api_by_evt," + evt + ",1"));
		assertTrue(down.toString(), down.contains("isc_mq_bill_data_pub," + pub + ",0"));
		// The script API sees the event call as its only upstream entry, and the event call sees
		// the API as its only downstream entry.
		assertEquals(Collections.singletonList("isc_call_api_by_evt," + evt + ",1"),
				IscTopologyEnum.valueOf("isc_apic_script").getTopology(api).getUpStreamList());
		assertEquals(Collections.singletonList("isc_apic_script," + api + ",1"),
				IscTopologyEnum.valueOf("isc_call_api_by_evt").getTopology(evt).getDownStreamList());
	}
}
