/*
 * Submits a three-line script job with debugging on and finds each stop by polling the breakpoint
 * cache for an id not seen before. Resuming by id moves the job to the next line, and the debug
 * log shows the variables there. Debugging is switched off in finally, and the job must then reach
 * COMPLETE within 5 s.
 */
package kd.isc.iscb.platform.core.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.db.tx.TX;
import kd.isc.iscb.platform.core.fn.ext.Functions;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.starter.ScriptExecuteJob;

/**
 * A script job run while its user debugs: it stops at each line, logs the variables it has there, goes on when
 * resumed and runs to its end once debugging is switched off.
 */
public class ScriptDebugTest {

	@BeforeClass
	public static void setUp() {
		// The script functions are registered before any script job runs.
		Functions.init();
	}

	@Test
	public void scriptStopsAtEachLineAndLogsItsVariables() throws Exception {
		ScriptDebugCache.enableDebug(false);
		long job;
		try {
			job = JobEngine.submit(new ScriptExecuteJob("debug", "var a = 1;\nvar b = a + 1;\na + b"));
			// A null previous accepts the first breakpoint found.
			Map<String, Object> first = nextBreakpoint(null);
			assertEquals(1, first.get("line"));
			assertEquals(Arrays.asList("var a = 1;", "var b = a + 1;", "a + b"), first.get("lines"));
			ScriptDebugSignal.mqResume((String) first.get("id"));

			// The line-1 breakpoint may still be listed, so a new id is awaited.
			Map<String, Object> second = nextBreakpoint(first.get("id"));
			assertEquals(2, second.get("line"));
			assertEquals("var b = a + 1;", second.get("script_short"));
			boolean logged = false;
			for (Map<String, Object> log : ScriptDebugCache.getDebugLogs(0)) {
				logged |= Integer.valueOf(2).equals(log.get("line")) && String.valueOf(log.get("data")).contains("\"a\":1");
			}
			assertTrue(logged);
			// While stopped at a breakpoint, the job stays RUNNING.
			assertEquals("RUNNING", state(job));
		} finally {
			// Turned off in finally, so the job is never left waiting at a line.
			ScriptDebugCache.disableDebug();
		}
		long deadline = System.currentTimeMillis() + 5000;
		while (!"COMPLETE".equals(state(job)) && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
		}
		assertEquals("COMPLETE", state(job));
	}

	/**
	 * Polls every 20 ms for up to 5 s and returns the first breakpoint whose id differs from
	 * previous; otherwise it fails the test.
	 */
	private static Map<String, Object> nextBreakpoint(Object previous) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < deadline) {
			Collection<Map<String, Object>> points = ScriptDebugCache.getBreakpoints(0);
			if (points != null && !points.isEmpty()) {
				Map<String, Object> p = points.iterator().next();
				if (!p.get("id").equals(previous)) {
					return p;
				}
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no breakpoint reached");
	}

	/**
	 * Reads the job's state straight from its row, or null when no row exists.
	 */
	private static String state(long job) throws Exception {
		try (Connection cn = TX.getConnection("ISCB", true);
				PreparedStatement ps = cn.prepareStatement("SELECT fstate FROM t_isc_job_inst WHERE fid=?")) {
			ps.setLong(1, job);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}
}
