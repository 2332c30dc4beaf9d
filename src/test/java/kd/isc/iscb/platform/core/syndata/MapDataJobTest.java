/*
 * Runs the mapping-data job twice against the fixture's value conversion rule and checks the
 * stored pairs with forward and reverse lookups. The second job names only m1, so its target must
 * be replaced while m2 keeps t2.
 */
package kd.isc.iscb.platform.core.syndata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.dc.DcFixture;
import kd.isc.iscb.platform.core.util.MappingDataUtil;

/**
 * The mapping data of a value conversion rule: a source recorded again gets its new target.
 */
public class MapDataJobTest {

	@Test
	public void aSourceRecordedAgainGetsItsNewTarget() throws Exception {
		DcFixture.init();
		long rule = DcFixture.rule;
		MapDataJob.FACTORY.restore("map", "{\"rule\":" + rule
				+ ",\"mappings\":[{\"source\":\"m1\",\"target\":\"t1\"},{\"source\":\"m2\",\"target\":\"t2\"}]}").run();
		MapDataJob.FACTORY.restore("map", "{\"rule\":" + rule + ",\"mappings\":[{\"source\":\"m1\",\"target\":\"t1b\"}]}").run();
		DynamicObject cfg = BusinessDataServiceHelper.loadSingle(rule, "isc_value_conver_rule");
		assertEquals("t1b", MappingDataUtil.getMappingValue("m1", cfg));
		assertEquals("t2", MappingDataUtil.getMappingValue("m2", cfg));
		assertEquals("m1", MappingDataUtil.findMappingReverse(rule, "t1b"));
		// The reverse lookup no longer finds the replaced target t1, so the old pair is dropped
		// rather than kept beside the new one.
		assertNull(MappingDataUtil.findMappingReverse(rule, "t1"));
	}
}
