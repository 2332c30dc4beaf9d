/*
 * Seeds log tables with rows of chosen ages through plain SQL, runs one of the cleaning jobs or
 * the host task, then lists which seeded ids survive. The ages come from the DAYS_AGO expression,
 * with one day count bound per placeholder. Settings each job reads (the log database switch, the
 * cleanup policy, the host schedule) are put in before the run and removed in finally, so no test
 * leaks them. Some tests also read the clean log tables the jobs write.
 */
package kd.isc.iscb.platform.core.dc.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static kd.isc.iscb.platform.core.dc.DcFixture.query;
import static kd.isc.iscb.platform.core.dc.DcFixture.update;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.app.AppParameterServiceHelper;
import kd.isc.iscb.platform.core.dc.DataCopyLogCleanTask;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.log.es.LogHandler;
import kd.isc.iscb.platform.core.log.job.DeleteLogJob;
import kd.isc.iscb.platform.core.log.job.QueryLogJob;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.dt.D;

/**
 * Log cleaning removes rows older than the keep days (of the given state) and keeps the others:
 * by hand, by the scheduled job with the policy's days, by the host task with the default days,
 * and the delete and count of chosen log types within a time range. With the log database on, each cleaned row is
 * first copied to the log store, from which it can be read back.
 */
public class LogCleanTest {

	/**
	 * Each use holds one placeholder; update binds the trailing numbers in order. Here 40, 40
	 * makes L1 and L2 forty days old, and L3 uses the current time.
	 */
	private static final String DAYS_AGO = "DATEADD('DAY', -?, CURRENT_TIMESTAMP)";

	@Test
	public void manualCleanRemovesOldSuccessfulRowsOnly() {
		update("INSERT INTO t_isc_data_copy_execution (fid, fnumber, fstate, fmodifytime) VALUES (9100001, 'L1', 'S', " + DAYS_AGO
				+ "), (9100002, 'L2', 'F', " + DAYS_AGO + "), (9100003, 'L3', 'S', CURRENT_TIMESTAMP)", 40, 40);
		update("INSERT INTO t_isc_operation_log (fid, fcreated_time) VALUES (9100011, " + DAYS_AGO + "), (9100012, " + DAYS_AGO
				+ ")", 40, 10);
		// Status success removes only S rows past the days, while all ignores the state.
		Job job = DataCopyLogCleanJob.FACTORY.restore("clean", "{\"dataCopyStatus\":\"success\",\"dataCopyDays\":30,"
				+ "\"dataCopyTables\":[\"t_isc_data_copy_execution\"],\"apiStatus\":\"all\",\"apiDays\":30,\"apiTables\":[\"t_isc_operation_log\"]}");
		job.run();

		// L1 is S and 40 days old, so it goes; L2 stays because it is F, and L3 stays because it
		// is new.
		assertEquals(Arrays.asList(9100002L, 9100003L), ids("t_isc_data_copy_execution", 9100001, 9100003));
		// 9100011 is 40 days old and goes; 9100012 is 10 days old and stays within 30.
		assertEquals(Arrays.asList(9100012L), ids("t_isc_operation_log", 9100011, 9100012));
		DataRow record = query("SELECT fstate, ftotal_count FROM t_iscb_log_clean_log WHERE fclean_mode='manual'").get(0);
		assertEquals("complete", record.get("fstate"));
		// At least, because other old rows already in these tables are counted too.
		assertTrue(D.i(record.get("ftotal_count")) >= 2);
	}

	@Test
	public void cleanedRowsAreFirstCopiedToTheLogStore() {
		update("INSERT INTO t_iscb_mq_data_published (fid, ftopic, fstate, fpublished_time) VALUES (9500001, 'LS', 'S', " + DAYS_AGO
				+ ")", 40);
		update("INSERT INTO t_isc_attachment (fid, fstate, fcreated_time) VALUES (9500002, 'S', " + DAYS_AGO + ")", 40);
		// With the log database on, each row is copied to the log store before it is deleted.
		AppParameterServiceHelper.putAppParameter("enable_log_db", "true");
		try {
			DataCopyLogCleanJob.FACTORY.restore("clean", "{\"mqStatus\":\"success\",\"mqDays\":30,\"mqTables\":[\"t_iscb_mq_data_published\"],"
					+ "\"dataCopyStatus\":\"success\",\"dataCopyDays\":30,\"dataCopyTables\":[\"t_isc_attachment\"]}").run();
		} finally {
			// Removed in finally so later tests clean without copying.
			AppParameterServiceHelper.removeAppParameter("enable_log_db");
		}
		assertTrue(ids("t_iscb_mq_data_published", 9500001, 9500001).isEmpty());
		assertTrue(ids("t_isc_attachment", 9500002, 9500002).isEmpty());
		// Rebuilds the object from its copy in the log store by id; its entity name comes from the
		// source table.
		DynamicObject back = new LogHandler().revertToLogObj(9500001);
		assertEquals("isc_mq_data_published", back.getDataEntityType().getName());
		assertEquals("LS", back.getString("topic"));
		assertEquals("isc_attachment", query("SELECT fbilltype FROM t_isc_es_log_item WHERE fid=9500002").get(0).get("fbilltype"));
	}

	@Test
	public void scheduledCleanKeepsThePolicyDays() {
		// Policy of 5 days for data copy logs, read by the cron job at run time.
		update("INSERT INTO t_isc_app_params (fid, fvalue) VALUES ('isc_log_cleanup_policy', '{\"data_copy_days\":5}')");
		try {
			// P1 is 6 days old, past the policy's 5, and goes; P2 is 4 days old and stays.
			update("INSERT INTO t_isc_data_comp_exe (fid, fnumber, fstate, fcreatetime) VALUES (9200001, 'P1', 'S', " + DAYS_AGO
					+ "), (9200002, 'P2', 'S', " + DAYS_AGO + ")", 6, 4);
			// Both ages are past the policy's 5 days, but only 731 is past 730.
			update("INSERT INTO t_isc_operation_log (fid, fcreated_time) VALUES (9200011, " + DAYS_AGO + "), (9200012, " + DAYS_AGO
					+ ")", 731, 100);
			DataCopyLogCleanCronJob.FACTORY.restore("cron", "{\"schedule\":\"0 0 0/3 * * ?\",\"count\":1}").run();
		} finally {
			// The policy row is removed even if the job fails, so it does not steer other runs.
			update("DELETE FROM t_isc_app_params WHERE fid='isc_log_cleanup_policy'");
		}
		assertEquals(Arrays.asList(9200002L), ids("t_isc_data_comp_exe", 9200001, 9200002));
		// operation logs are kept 730 days whatever the policy says
		assertEquals(Arrays.asList(9200012L), ids("t_isc_operation_log", 9200011, 9200012));
	}

	@Test
	public void hostTaskKeepsTheDaysOfTheHostSchedule() {
		// A host schedule row with this fixed id whose params give 20 keep days.
		update("INSERT INTO t_sch_job (fid, fparams) VALUES ('067CRZKD+/A5', '{\"keep_days\":20}')");
		try {
			// T1 is 21 days old, past 20, and goes; T2 is 19 days old and stays.
			update("INSERT INTO t_isc_data_comp_exe (fid, fnumber, fstate, fcreatetime) VALUES (9300001, 'T1', 'S', " + DAYS_AGO
					+ "), (9300002, 'T2', 'S', " + DAYS_AGO + ")", 21, 19);
			new DataCopyLogCleanTask().execute(RequestContext.get(), new HashMap<>());
		} finally {
			update("DELETE FROM t_sch_job WHERE fid='067CRZKD+/A5'");
		}
		assertEquals(Arrays.asList(9300002L), ids("t_isc_data_comp_exe", 9300001, 9300002));
	}

	@Test
	public void logTypesAreCountedAndDeletedWithinTheRange() {
		// Only 9400001 is COMPLETE within January; 9400002 is FAILED, and 9400003 falls in
		// February, outside the range.
		update("INSERT INTO t_isc_job_inst (fid, ftype, fstate, fcreated_time) VALUES (9400001, 'X', 'COMPLETE', '2020-01-15 10:00:00'), "
				+ "(9400002, 'X', 'FAILED', '2020-01-15 10:00:00'), (9400003, 'X', 'COMPLETE', '2020-02-15 10:00:00')");
		String param = "{\"range\":[\"2020-01-01 00:00:00\",\"2020-01-31 00:00:00\"],\"params\":{\"job\":\"JOB_INST\"},\"isAllState\":false}";
		Job query = QueryLogJob.FACTORY.restore("count", param);
		query.run();
		// The summary counts 1 row, the only COMPLETE row in range; its separator is a full-width
		// semicolon.
		assertTrue(query.getJobSummary(), query.getJobSummary().contains(":1；"));

		DeleteLogJob.FACTORY.restore("delete", param).run();
		// Delete takes the same param, so only 9400001 goes.
		assertEquals(Arrays.asList(9400002L, 9400003L), ids("t_isc_job_inst", 9400001, 9400003));
		// Newest record first, so get(0) is the delete just run.
		DataRow record = query("SELECT fstate, ftotal_count FROM t_iscb_log_cleanup_log ORDER BY fstart_time DESC").get(0);
		assertEquals("complete", record.get("fstate"));
		assertEquals(1, D.i(record.get("ftotal_count")));
	}

	/**
	 * Returns the ids still present between from and to, both ends included, in ascending order,
	 * to show which seeded rows survived.
	 */
	private static List<Long> ids(String table, long from, long to) {
		List<Long> ids = new ArrayList<>();
		for (DataRow row : query("SELECT fid FROM " + table + " WHERE fid BETWEEN " + from + " AND " + to + " ORDER BY fid")) {
			ids.add(D.l(row.get("fid")));
		}
		return ids;
	}
}
