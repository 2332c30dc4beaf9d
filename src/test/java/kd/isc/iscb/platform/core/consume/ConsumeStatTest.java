/*
 * Checks that runs recorded in memory for the fixture's copy scheme reach the statistics table
 * only when the job built by createJob runs. Two runs are recorded, the job is run inline, and the
 * test reads the one row stored under the scheme's number DC_SCHEMA.
 */
package kd.isc.iscb.platform.core.consume;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.dc.DcFixture;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.dt.D;

/**
 * Consumption statistics: the runs of a scheme's script are counted in memory and the hourly task writes them.
 */
public class ConsumeStatTest {

	@Test
	public void recordedRunsAreWrittenByTheTask() throws Exception {
		DcFixture.init();
		DynamicObject schema = BusinessDataServiceHelper.loadSingle(DcFixture.schema, "isc_data_copy");
		// The start is set 20 ms in the past, so each recorded run has a positive elapsed time.
		long start = System.currentTimeMillis() - 20;
		IscConsumeInfo.recordOnce(start, schema, "mapping");
		IscConsumeInfo.recordOnce(start, schema, "mapping");
		// The counts stay in memory until this job writes them, so the query has to come after the
		// run.
		IscConsumeInfo.createJob().run();
		List<DataRow> rows = DcFixture.query("SELECT fres_type, ftotal_invoke_count, ftotal_consume_time FROM t_isc_res_consume_stat WHERE fres_number = 'DC_SCHEMA'");
		assertEquals(1, rows.size());
		assertEquals("isc_data_copy", rows.get(0).get("fres_type"));
		// Each of the two recordOnce calls above adds one invocation, which gives 2.
		assertEquals(2, D.i(rows.get(0).get("ftotal_invoke_count")));
	}
}
