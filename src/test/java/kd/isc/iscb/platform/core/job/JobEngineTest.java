/*
 * Drives the job engine against the embedded database: each test submits jobs and then polls their
 * t_isc_job_inst row through waitFor, state and remark, which open a fresh connection each time,
 * because the jobs run on the engine's own threads. Three test job types are registered with
 * factories made by factory(); the engine uses these to rebuild a job from its type and stored
 * param. Their run methods report back through static counters and latches that the tests share.
 * setUp adds a one-thread mutex row and reloads the mutexes before any job claims MUTEX, and
 * stateRules moves a row through JobState by hand while the loader is switched off.
 */
package kd.isc.iscb.platform.core.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.db.tx.TX;
import kd.isc.iscb.platform.core.dc.DcFixture;
import kd.isc.iscb.platform.core.fn.ext.Functions;
import kd.isc.iscb.platform.core.job.c.JobMutexLoader;
import kd.isc.iscb.platform.core.job.schedule.JobScheduleManager;
import kd.isc.iscb.platform.core.starter.ScriptExecuteJob;

/**
 * The job engine on the embedded database: submit, run, fail, cancel, reset, cron schedules, mutexes and the
 * state-guarded transitions they rest on.
 */
public class JobEngineTest {

	/**
	 * Id of the mutex row that setUp inserts; every LatchJob other than "free" claims it.
	 */
	private static final long MUTEX = 7_700_001L;
	/**
	 * The counters and latches are static because the engine may run an instance rebuilt by a
	 * factory rather than the one submitted, so instance fields would not reach the test.
	 */
	private static final AtomicInteger cronRuns = new AtomicInteger();
	private static final AtomicInteger flakyRuns = new AtomicInteger();
	/**
	 * Keyed by the LatchJob name; a job waits on the latch stored under its own name.
	 */
	private static final Map<String, CountDownLatch> latches = new ConcurrentHashMap<>();

	@BeforeClass
	public static void setUp() throws SQLException {
		// one thread at a time for mutex MUTEX on this server
		sql("INSERT INTO t_isc_job_mutex (fid, fmax_threads, fappid, fscope) VALUES (?, 1, NULL, 'LOCAL')", MUTEX);
		// Reloads the mutex definitions so that the engine knows the new row before any LatchJob
		// is submitted.
		new JobMutexLoader().run();
		for (JobFactory f : new JobFactory[] { TestCronJob.FACTORY, FlakyJob.FACTORY, LatchJob.FACTORY }) {
			// Registers only the types the engine does not already know, so that running setUp
			// again in the same JVM adds nothing twice.
			if (JobEngine.findFactory(f.getType()) == null) {
				JobEngine.register(f);
			}
		}
	}

	@Test
	public void scriptJobCompletes() throws Exception {
		long id = JobEngine.submit(new ScriptExecuteJob("complete", "1 + 1"));
		// waitFor returns whichever listed state the row reaches first; listing FAILED lets a
		// failure end the wait and show up as a mismatch.
		assertEquals("COMPLETE", waitFor(id, "COMPLETE", "FAILED"));
	}

	@Test
	public void waitingJobIsCancelled() throws Exception {
		// A start time two hours ahead keeps the job in CREATED while the test cancels it.
		long id = JobEngine.submit(new ScriptExecuteJob("later", "1"), inHours(2));
		assertEquals("CREATED", state(id));
		JobEngine.cancel(id);
		assertEquals("TERMINATED", state(id));
		// a closed job can be neither cancelled again nor started
		assertFalse(JobState.tryCancel(id));
		assertFalse(JobEngine.startImmediately(id));
	}

	@Test
	public void runningScriptJobIsCancelled() throws Exception {
		// the starter installs the script engine's cancel hook
		Functions.init();
		long id = JobEngine.submit(new ScriptExecuteJob("endless", "while (true) {}"));
		// Waits only for RUNNING, so the cancel reaches a script that is already looping.
		assertEquals("RUNNING", waitFor(id, "RUNNING"));
		// the running script sees the cancel signal through the engine's cancel hook
		JobEngine.cancel(id);
		assertEquals("TERMINATED", waitFor(id, "TERMINATED", "FAILED"));
		// The cancel reason recorded in the remark must mention the administrator.
		assertTrue(remark(id), remark(id).contains("administrator"));
	}

	@Test
	public void failedJobIsReset() throws Exception {
		long id = JobEngine.submit(new FlakyJob());
		assertEquals("FAILED", waitFor(id, "COMPLETE", "FAILED"));
		assertTrue(remark(id), remark(id).contains("first run fails"));
		// The first reset moves the FAILED job back to be run; the second is refused because the
		// job is no longer FAILED.
		assertTrue(JobEngine.resetFailedJob(id));
		assertFalse(JobEngine.resetFailedJob(id));
		assertEquals("COMPLETE", waitFor(id, "COMPLETE", "FAILED"));
		// This count of 2 holds only if no other FlakyJob has run in this JVM, since the counter
		// is static.
		assertEquals(2, flakyRuns.get());
	}

	@Test
	public void cronScheduleFires() throws Exception {
		JobEngine.submit(new TestCronJob());
		// Polls every 200 ms for up to a minute until the every-second schedule has run the job at
		// least once.
		long deadline = System.currentTimeMillis() + 60_000;
		while (cronRuns.get() == 0 && System.currentTimeMillis() < deadline) {
			Thread.sleep(200);
		}
		assertTrue("the schedule did not fire", cronRuns.get() > 0);
		assertEquals(1, count("SELECT count(*) FROM t_isc_job_schedule WHERE fjob_def_id=?", new TestCronJob().getOwnerId()));
		// With a null argument no parameter is bound, so the query must hold no placeholder.
		assertTrue(count("SELECT count(*) FROM t_isc_job_inst WHERE ftype='CronJob' AND fstate='COMPLETE'", null) > 0);
		JobScheduleManager.delete(new TestCronJob().getOwnerId());
		// Deleting the schedule must also leave no rows for the owner in t_isc_job_schedule_t.
		assertEquals(0, count("SELECT count(*) FROM t_isc_job_schedule_t WHERE fjob_def_id=?", new TestCronJob().getOwnerId()));
		// the run already queued for the next second is dropped, as a disable does, so that it does not wait in
		// the queue of the following tests
		JobEngine.dropNotClosedJobByOwnerId(new TestCronJob().getOwnerId());
	}

	@Test
	public void mutexJobWaitsForItsTurn() throws Exception {
		// The latches must exist before submitting, because run looks up its latch by name and
		// would fail on a missing one.
		latches.put("m1", new CountDownLatch(1));
		latches.put("m2", new CountDownLatch(1));
		long first = JobEngine.submit(new LatchJob("m1"));
		assertEquals("RUNNING", waitFor(first, "RUNNING"));
		long second = JobEngine.submit(new LatchJob("m2"));
		// Gives the engine 1.5 seconds to try the second job; with one thread allowed for MUTEX,
		// it must stay READY behind the first.
		Thread.sleep(1500);
		assertEquals("READY", state(second));
		latches.get("m1").countDown();
		assertEquals("COMPLETE", waitFor(first, "COMPLETE", "FAILED"));
		// The second job may start only once the first has completed and freed the mutex.
		assertEquals("RUNNING", waitFor(second, "RUNNING", "COMPLETE"));
		latches.get("m2").countDown();
		assertEquals("COMPLETE", waitFor(second, "COMPLETE", "FAILED"));
	}

	/**
	 * Once every slot of this account is taken, a further job waits in the queue; being first in
	 * line, it has no task ahead of it. The jobs are raised in priority, so that tasks which other
	 * tests leave behind (a flow's heartbeat, a cron run) stand behind them.
	 */
	@Test
	public void firstWaitingJobHasNoTaskAhead() throws Exception {
		// The "free" jobs claim no mutex, so they fill only the general slots. The loop submits up
		// to 64 of them, all blocked on this latch, until one is not running after 100 ms and is
		// still READY one second later; that job is the first in the queue. If no job ever waits,
		// waiting stays 0, state(0) returns null and the assertion fails.
		latches.put("free", new CountDownLatch(1));
		try {
			long waiting = 0;
			for (int i = 0; i < 64 && waiting == 0; i++) {
				long id = JobEngine.submit(new LatchJob("free"));
				Thread.sleep(100);
				if (!"RUNNING".equals(state(id))) {
					Thread.sleep(1000);
					waiting = "READY".equals(state(id)) ? id : 0;
				}
			}
			assertEquals("READY", state(waiting));
			String description = JobEngine.getProgress(waiting, false).getDescription();
			// The progress text starts with a line saying that 0 tasks are ahead of the job.
			assertTrue(description, description.startsWith("前面还有 0 个任务"));
		} finally {
			// Releasing the latch lets every blocked "free" job finish; without this, each one
			// would hold its slot for the full 30-second wait.
			latches.get("free").countDown();
		}
	}

	@Test
	public void stateRules() throws Exception {
		// the loader must not pick up the row this test moves by hand
		System.setProperty("disable_isc_job_loader", "true");
		try {
			checkStateRules();
		} finally {
			// Cleared in finally, so the loader works again for later tests even if a check fails.
			System.clearProperty("disable_isc_job_loader");
		}
	}

	private void checkStateRules() throws Exception {
		// A start time three hours ahead keeps the row CREATED, so that each transition below
		// starts from a known state.
		long id = JobEngine.submit(new ScriptExecuteJob("rules", "1"), inHours(3));
		assertEquals("CREATED", state(id));
		assertTrue(JobState.CREATED.isWaiting() && JobState.READY.isWaiting() && !JobState.RUNNING.isWaiting());
		// only a READY job may start running, only a RUNNING job may complete or fail on running
		assertFalse(JobState.setRunning(id));
		assertFalse(JobState.setFailedOnRunning(id, new RuntimeException("x")));
		assertFalse(JobState.resetFailedJob(id));
		// Any ScriptExecuteJob gives the same owner id as the one submitted here, so at least this
		// row matches.
		assertTrue(JobEngine.existsJobWithOwnerId(new ScriptExecuteJob("", "").getOwnerId()));
		// CREATED -> READY -> RUNNING -> FAILED -> READY
		assertTrue(JobState.setReady(id, false));
		// Each transition is guarded by the current state, so repeating setReady on a READY row is
		// refused.
		assertFalse(JobState.setReady(id, false));
		assertTrue(JobState.setRunning(id));
		assertFalse(JobState.setRunning(id));
		// A RUNNING job cannot be cancelled through tryCancel.
		assertFalse(JobState.tryCancel(id));
		assertTrue(JobState.setFailedOnRunning(id, new IllegalStateException("rule_failure")));
		assertEquals("FAILED", state(id));
		assertTrue(remark(id).contains("rule_failure"));
		assertNotNull(JobState.loadStackTrace(id));
		// Completing a FAILED job leaves its state unchanged.
		JobState.setComplete(id, new ScriptExecuteJob("", ""));
		assertEquals("FAILED", state(id));
		assertFalse(JobState.priorityUp(id));
		JobState.delete(id);
		// After the delete, the row is gone and state returns null.
		assertEquals(null, state(id));
	}

	private static Timestamp inHours(int hours) {
		// The long literal keeps the product in long arithmetic, so large hour counts cannot
		// overflow an int.
		return new Timestamp(System.currentTimeMillis() + hours * 3600_000L);
	}

	private static String waitFor(long id, String... states) throws Exception {
		return DcFixture.waitFor("SELECT fstate FROM t_isc_job_inst WHERE fid=?", id, states);
	}

	private static String state(long id) throws SQLException {
		// Returns null when no row has this id.
		return column("SELECT fstate FROM t_isc_job_inst WHERE fid=?", id);
	}

	private static String remark(long id) throws SQLException {
		String remark = column("SELECT fremark FROM t_isc_job_inst WHERE fid=?", id);
		// A missing remark becomes "", so that contains and the assertion messages work on it.
		return remark == null ? "" : remark;
	}

	private static String column(String sql, long id) throws SQLException {
		// Reads open the connection with true as the second argument, while the insert in sql
		// passes false.
		try (Connection cn = TX.getConnection("ISCB", true); PreparedStatement ps = cn.prepareStatement(sql)) {
			ps.setLong(1, id);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	private static long count(String sql, Long arg) throws SQLException {
		try (Connection cn = TX.getConnection("ISCB", true); PreparedStatement ps = cn.prepareStatement(sql)) {
			// A null argument leaves the statement without a bound parameter.
			if (arg != null) {
				ps.setLong(1, arg);
			}
			try (ResultSet rs = ps.executeQuery()) {
				// A count(*) query always returns exactly one row, so next is not checked.
				rs.next();
				return rs.getLong(1);
			}
		}
	}

	private static void sql(String sql, long arg) throws SQLException {
		try (Connection cn = TX.getConnection("ISCB", false); PreparedStatement ps = cn.prepareStatement(sql)) {
			ps.setLong(1, arg);
			ps.executeUpdate();
		}
	}

	/**
	 * Builds a factory whose restore passes only the stored param to the given function and
	 * ignores the title.
	 */
	private static JobFactory factory(String type, Function<String, Job> restore) {
		return new JobFactory() {
			@Override
			public String getType() {
				return type;
			}

			@Override
			public Job restore(String title, String param) {
				return restore.apply(param);
			}
		};
	}

	/** Fires every second; each run counts. */
	public static class TestCronJob extends AbstractCronJob {

		/**
		 * The factory rebuilds a fresh instance and ignores the param.
		 */
		static final JobFactory FACTORY = factory("TEST_CRON", param -> new TestCronJob());

		public TestCronJob() {
			// Every-second cron with an expiry one day after construction; the middle argument is
			// passed as it stands.
			super("* * * * * ?", 1, System.currentTimeMillis() + 24 * 3600_000L);
		}

		@Override
		public String getParam() {
			return "{}";
		}

		@Override
		public String getTitle() {
			return "test cron";
		}

		@Override
		public JobFactory getFactory() {
			return FACTORY;
		}

		@Override
		public void run() {
			// Counts every run in the static counter that cronScheduleFires polls.
			cronRuns.incrementAndGet();
		}
	}

	/** Fails on its first run only. */
	public static class FlakyJob implements Job {

		static final JobFactory FACTORY = factory("TEST_FLAKY", param -> new FlakyJob());

		@Override
		public String getParam() {
			return "";
		}

		@Override
		public String getTitle() {
			return "flaky";
		}

		@Override
		public JobFactory getFactory() {
			return FACTORY;
		}

		@Override
		public void run() {
			// Only the first call in the JVM throws; every later call returns normally.
			if (flakyRuns.incrementAndGet() == 1) {
				throw new IllegalStateException("first run fails");
			}
		}
	}

	/** Holds mutex MUTEX until its latch is released. */
	public static class LatchJob implements Job {

		/**
		 * The name is the param, so a rebuilt job waits on the same latch as the one submitted.
		 */
		static final JobFactory FACTORY = factory("TEST_LATCH", param -> new LatchJob(param));

		private final String name;

		LatchJob(String name) {
			this.name = name;
		}

		@Override
		public String getParam() {
			return name;
		}

		@Override
		public String getTitle() {
			return name;
		}

		@Override
		public long getMutex() {
			// A "free" job returns 0 and so claims no mutex; all other names share MUTEX with its
			// one thread.
			return "free".equals(name) ? 0 : MUTEX;
		}

		@Override
		public int getPriority() {
			// "free" jobs return -3600, and other jobs 0.
			return "free".equals(name) ? -3600 : 0;
		}

		@Override
		public JobFactory getFactory() {
			return FACTORY;
		}

		@Override
		public void run() {
			try {
				// Waits at most 30 seconds and then returns normally, so a latch that is never
				// released does not hold an engine thread for good. An interrupt is wrapped in an
				// exception, so the job fails.
				latches.get(name).await(30, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
