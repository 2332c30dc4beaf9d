/*
 * Runs the health-check job over a database link saved in state F and an MQ server saved with
 * enable 0, then reads the report tables back. It checks the finished status record, the
 * check-item list and one risk row per saved resource. A second test runs the job with a
 * check-item key it does not know and expects the thrown message to name that key.
 */
package kd.isc.iscb.platform.core.rc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.isc.iscb.platform.core.dc.DcFixture;
import kd.isc.iscb.platform.core.rc.job.CheckHealthJob;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.dt.D;

/**
 * The health check writes its report (records, check items, risky resources) and it is read back.
 */
public class CheckHealthJobTest {

	@Test
	public void reportIsWrittenAndReadBack() {
		long link = DcFixture.save("isc_database_link", DcFixture.map("number", "RC_BAD", "name", "RC_BAD", "database_type", "H2", "state", "F"));
		long mq = DcFixture.save("isc_mq_server", DcFixture.map("number", "RC_MQ", "name", "RC_MQ", "type", "rabbitmq", "enable", "0"));
		// The JSON maps arbitrary keys to check-item names. Two items are given here, which is why
		// the check list later holds exactly two rows.
		new CheckHealthJob("{\"a\":\"cn_state\",\"b\":\"mq_state\"}", "health").run();

		assertEquals("已完成", record("checkstatus"));
		assertTrue(D.i(record("isc_database_link")) >= 1);
		assertEquals(2, DcFixture.query("SELECT fcheck_number FROM t_isc_res_check_list").size());
		// The database-link row must sort before the MQ row by check number, because the
		// assertions below read the rows by position.
		List<DataRow> risks = DcFixture.query("SELECT fcheck_number, frisk_number FROM t_isc_res_check_result WHERE fresource_id IN (?, ?) ORDER BY fcheck_number",
				link, mq);
		assertEquals(2, risks.size());
		assertEquals("DatabaseLinkCheck", risks.get(0).get("frisk_number"));
		assertEquals("MqServerStateCheck", risks.get(1).get("frisk_number"));
	}

	@Test
	public void unknownCheckItemFailsTheJob() {
		// The test passes only through the return in the catch block. Reaching the final throw
		// means run completed without an exception.
		try {
			new CheckHealthJob("{\"a\":\"no_such_item\"}", "health").run();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("no_such_item"));
			return;
		}
		throw new AssertionError("no failure");
	}

	/**
	 * Returns the value of the first report record with the given key as a string. get(0) throws
	 * when no record has that key.
	 */
	private static String record(String key) {
		return D.s(DcFixture.query("SELECT fvalue FROM t_isc_res_check_record WHERE fkey = ?", key).get(0).get("fvalue"));
	}
}
