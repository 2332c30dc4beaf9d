/*
 * Checks the cron schedules of three kinds of owner: a released flow with a timer starter, a data
 * copy trigger and an API timer. Each test enables a schedule through ServiceFlowReleaser or
 * CronJobUtil. fire() then runs the JobScheduleTrigger of the owner's one schedule row directly
 * and waits for the CronJob instance it submits to close. Disabling in finally removes the
 * schedule, so that later tests do not see it fire. setUp registers the script functions and
 * prepares the DcFixture data whose trigger and schema several tests use.
 */
package kd.isc.iscb.platform.core.job.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static kd.isc.iscb.platform.core.dc.DcFixture.waitFor;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.isc.iscb.platform.core.dc.DcFixture;
import kd.isc.iscb.platform.core.fn.ext.Functions;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.ServiceFlowReleaser;
import kd.isc.iscb.platform.core.startjob.CronJobUtil;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.dt.D;

/**
 * Cron schedules of a timer-started flow, a data copy trigger and an API timer: each fires its owner's work
 * through the schedule trigger and the job engine; disabling drops the schedule; a schedule that would only
 * fire after its expiry is refused.
 */
public class CronJobTest {
	/**
	 * Six fields with the seconds first; '?' leaves the day of the week open.
	 */
	private static final String EVERY_SECOND = "* * * * * ?";

	@BeforeClass
	public static void setUp() throws Exception {
		Functions.init();
		DcFixture.init();
	}

	@Test
	public void timerStartedFlowIsStartedBySchedule() throws Exception {
		// Flow with a timer starter using EVERY_SECOND, one script node and an end, linked s to n
		// to e.
		String define = "{\"nodes\":{\"s\":{\"type\":\"TimerStarter\",\"title\":\"timer\",\"cron_expr\":\""
				+ EVERY_SECOND + "\"},\"n\":{\"type\":\"Script\",\"title\":\"script\",\"script\":\"1+1;\"},"
				+ "\"e\":{\"type\":\"End\",\"title\":\"end\"}},\"links\":{"
				+ "\"s_n\":{\"type\":\"Transition\",\"from\":\"s\",\"to\":\"n\"},"
				+ "\"n_e\":{\"type\":\"Transition\",\"from\":\"n\",\"to\":\"e\"}}}";
		long flowId = DcFixture.save("isc_service_flow", DcFixture.map("number", "cron_flow_t", "name", "cron_flow_t",
				"init_mode", "MANUAL", "log_record_count", 1000, "define_json_tag", define));
		// releasing enables the flow's timer starter: its cron schedule
		ServiceFlowReleaser.releaseDefine(flowId);
		// Process instances are recorded under the released flow's id, not under the id of the
		// design record.
		long released = ServiceFlowParser.findReleasedFlowId(flowId);
		try {
			assertEquals("COMPLETE", fire(flowId));
			// A process instance spells its closed state "Complete", unlike a job's "COMPLETE".
			assertEquals("Complete", waitFor("SELECT fstate FROM t_isc_sf_proc_inst WHERE fflow=?", released, "Complete"));
		} finally {
			ServiceFlowReleaser.disableDefine(flowId);
		}
		// After the flow is disabled, no schedule may remain for it.
		assertEquals(0, DcFixture.query("SELECT fid FROM t_isc_job_schedule WHERE fjob_def_id=?", flowId).size());
	}

	@Test
	public void triggerScheduleStartsATimedCopyAndStopsWhenDisabled() throws Exception {
		long trigger = DcFixture.trigger;
		CronJobUtil.enable("isc_data_copy_trigger", EVERY_SECOND, null, null, trigger, "DC_TRG", userId());
		long schedule = scheduleOf(trigger);
		try {
			assertEquals("COMPLETE", fire(trigger));
			// finit_type TIMER shows that the copy was started by the schedule and not by hand.
			assertTrue(DcFixture.query("SELECT fid FROM t_isc_data_copy_execution WHERE fdata_copy_trigger=? AND finit_type='TIMER'",
					trigger).size() > 0);
		} finally {
			CronJobUtil.disable(trigger);
		}
		assertEquals(0, DcFixture.query("SELECT fid FROM t_isc_job_schedule WHERE fid=?", schedule).size());
		// a trigger that wakes after the disable finds no schedule and starts nothing
		int jobs = DcFixture.query("SELECT fid FROM t_isc_job_inst WHERE fjob_owner=?", trigger).size();
		new JobScheduleTrigger(schedule).run();
		Thread.sleep(1500);
		assertEquals(jobs, DcFixture.query("SELECT fid FROM t_isc_job_inst WHERE fjob_owner=?", trigger).size());
	}

	@Test
	public void apiTimerCallsItsApi() throws Exception {
		// The API is saved with enable "0", so the cron job can only end as FAILED.
		long api = DcFixture.save("isc_apic_script", DcFixture.map("number", "CRON_API", "name", "CRON_API", "enable", "0"));
		long timerId = DcFixture.save("isc_call_api_by_timer", DcFixture.map("api", api));
		CronJobUtil.enable("isc_call_api_by_timer", EVERY_SECOND, null, null, timerId, "api timer", userId());
		try {
			// the call reaches the API dispatcher, which refuses a disabled API
			assertEquals("FAILED", fire(timerId));
			// The timer id owns only this job, so the first row is the one that just failed; its
			// remark must name the API number.
			String remark = D.s(DcFixture.query("SELECT fremark FROM t_isc_job_inst WHERE fjob_owner=?", timerId).get(0)
					.get("fremark"));
			assertTrue(remark, remark.contains("CRON_API"));
		} finally {
			CronJobUtil.disable(timerId);
		}
	}

	@Test
	public void scheduleFiringOnlyAfterItsExpiryIsRefused() {
		try {
			// This cron fires only at midnight on 1 January 2099, while the given expiry is one
			// minute away, so its first fire time already lies after the expiry. The refusal must
			// mention the year.
			CronJobUtil.enable("isc_data_copy_trigger", "0 0 0 1 1 ? 2099", null,
					new Timestamp(System.currentTimeMillis() + 60_000), DcFixture.trigger, "late", userId());
			fail();
		} catch (KDBizException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("2099"));
		}
		// A refused schedule must leave no row behind.
		assertEquals(0, DcFixture.query("SELECT fid FROM t_isc_job_schedule WHERE fjob_def_id=? AND fcron_expr=?",
				DcFixture.trigger, "0 0 0 1 1 ? 2099").size());
	}

	/**
	 * A cron with no later fire time starts its last run and leaves the schedule invalid.
	 */
	@Test
	public void aScheduleWithNoLaterFireTimeRunsOnceAndEnds() throws Exception {
		long trigger = DcFixture.save("isc_data_copy_trigger", DcFixture.map("number", "DC_ONCE", "name", "DC_ONCE", "enable",
				"1", "data_copy", DcFixture.schema));
		// Single pattern letters give unpadded numbers, so a time of 10:20:30 gives a cron
		// starting "30 20 10", followed by the day, month, '?' and year. The cron matches just
		// that one second, five seconds from now.
		String once = new SimpleDateFormat("s m H d M ? yyyy").format(new Date(System.currentTimeMillis() + 5000));
		CronJobUtil.enable("isc_data_copy_trigger", once, null, null, trigger, "once", userId());
		long schedule = scheduleOf(trigger);
		try {
			assertEquals("COMPLETE", fire(trigger));
			// After its last run the schedule is kept with fis_valid set to "0".
			assertEquals("0", DcFixture.query("SELECT fis_valid FROM t_isc_job_schedule WHERE fid=?", schedule).get(0)
					.get("fis_valid"));
		} finally {
			CronJobUtil.disable(trigger);
		}
	}

	private static long userId() {
		return D.l(RequestContext.get().getUserId());
	}

	private static long scheduleOf(long owner) {
		List<DataRow> rows = DcFixture.query("SELECT fid FROM t_isc_job_schedule WHERE fjob_def_id=?", owner);
		// Each owner is expected to have exactly one schedule row.
		assertEquals(1, rows.size());
		return D.l(rows.get(0).get("fid"));
	}

	/**
	 * Wakes the owner's schedule trigger at once (instead of after its random start delay) and waits for the cron
	 * job it submits to close.
	 */
	private static String fire(long owner) throws Exception {
		new JobScheduleTrigger(scheduleOf(owner)).run();
		// Waits only for this owner's CronJob instance, until it is COMPLETE or FAILED.
		return waitFor("SELECT fstate FROM t_isc_job_inst WHERE fjob_owner=? AND ftype='CronJob'", owner, "COMPLETE",
				"FAILED");
	}

}
