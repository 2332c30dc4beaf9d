/*
 * Seeds two database links and three queued events, runs CountFailedEventJob once, and reads
 * t_isc_event_statistics per link and window. ev1 is a failure one second old, ev2 a failure three
 * days old and ev3 a success, so the "1" window counts 1 and the "7" window counts 2. The eas link
 * cannot be reached and stores -1 with an error that names its type.
 */
package kd.isc.iscb.platform.core.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.isc.iscb.platform.core.dc.DcFixture;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.dt.D;

/**
 * Failed-event statistics: events of this platform counted per window; a link that cannot be reached stores -1
 * and its error.
 */
public class CountFailedEventJobTest {

	@Test
	public void failedEventsAreCountedPerWindow() {
		// Clears the earlier statistics and this hub's events, so that the counts come only from
		// the rows added here.
		DcFixture.update("DELETE FROM t_isc_event_statistics");
		DcFixture.update("DELETE FROM t_iscb_con_evt_que WHERE fisc_hub = '{self}'");
		long self = DcFixture.save("isc_database_link", DcFixture.map("number", "EV_SELF", "name", "EV_SELF", "database_type", "self"));
		long bad = DcFixture.save("isc_database_link", DcFixture.map("number", "EV_EAS", "name", "EV_EAS", "database_type", "eas"));
		long now = System.currentTimeMillis();
		String sql = "INSERT INTO t_iscb_con_evt_que (fid, fisc_hub, fstate, fmodified_time) VALUES (?, '{self}', ?, ?)";
		DcFixture.update(sql, "ev1", "F", now - 1000);
		// Three days in milliseconds; the long literal keeps the product in long arithmetic.
		DcFixture.update(sql, "ev2", "F", now - 3 * 24 * 3600 * 1000L);
		DcFixture.update(sql, "ev3", "S", now - 1000);

		CountFailedEventJob.execute();

		assertEquals(1, total(self, "1"));
		assertEquals(2, total(self, "7"));
		assertEquals(-1, total(bad, "7"));
		List<DataRow> rows = DcFixture.query("SELECT ferror FROM t_isc_event_statistics WHERE fdblink = ?", bad);
		assertTrue(D.s(rows.get(0).get("ferror")).contains("eas"));
		// every link to this platform counts the same events, so the one named may be another such link
		assertEquals(2, total(Long.parseLong(EventFailTotalUtil.getMaxFailedDblink("7").get("dblink")), "7"));
	}

	private static int total(long link, String range) {
		// Reads the single row for the link and window; a missing row makes get(0) throw.
		return D.i(DcFixture.query("SELECT ffail_total FROM t_isc_event_statistics WHERE fdblink = ? AND fdate_range = ?", link, range)
				.get(0).get("ffail_total"));
	}
}
