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
 * downstream. A metadata API and the metadata schema it publishes name each other.
 */
public class TopologyTest {

	@Test
	public void schemeTopologyNamesItsNeighbours() throws Exception {
		DcFixture.init();
		ISCEventTopology t = IscTopologyEnum.valueOf("isc_data_copy").getTopology(DcFixture.schema);
		List<String> up = t.getUpStreamList();
		List<String> down = t.getDownStreamList();
		assertTrue(up.toString(), up.contains("isc_data_copy_trigger," + DcFixture.trigger + ",1"));
		assertTrue(down.toString(), down.contains("isc_metadata_schema," + DcFixture.srcMeta + ",1"));
		assertTrue(down.toString(), down.contains("isc_metadata_schema," + DcFixture.tarMeta + ",1"));
		assertTrue(down.toString(), down.contains("isc_value_conver_rule," + DcFixture.rule + ",1"));
	}

	@Test
	public void metaApiAndItsSchemaNameEachOther() throws Exception {
		DcFixture.init();
		long api = DcFixture.save("isc_apic_by_meta_schema", DcFixture.map("number", "TP_META", "enable", "1", "metadata", DcFixture.srcMeta));
		List<String> up = IscTopologyEnum.valueOf("isc_metadata_schema").getTopology(DcFixture.srcMeta).getUpStreamList();
		assertTrue(up.toString(), up.contains("isc_apic_by_meta_schema," + api + ",1"));
		assertEquals(Collections.singletonList("isc_metadata_schema," + DcFixture.srcMeta + ",1"),
				IscTopologyEnum.valueOf("isc_apic_by_meta_schema").getTopology(api).getDownStreamList());
	}
}
