/*
 * Tracks the requests to one server over a sliding time window and opens the breaker when its rule
 * is broken. record keeps one entry per request, holding its time, error flag and slow flag, plus
 * running totals that are lowered as old entries drop out. When the rule trips, openUntil is set
 * breakDuration seconds ahead and the window is emptied, so counting starts afresh. check, record
 * and toString are synchronized on the breaker, which keeps the counters consistent across
 * threads.
 */
package kd.isc.iscb.util.misc.circuitbreaker.runtime;

import java.util.ArrayDeque;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.circuitbreaker.CircuitBreakerRule;

/**
 * The breaker of one server. Callers report each request with onSuccess/onError; check() refuses
 * while the breaker is open.
 */
public class CircuitBreaker {

	private final String key;
	private final String name;
	private final CircuitBreakerRule rule;
	private final ArrayDeque<long[]> window = new ArrayDeque<>();
	private long openUntil;
	private int total;
	private int errors;
	private int slows;

	public CircuitBreaker(String key, String name, CircuitBreakerRule rule) {
		this.key = key;
		this.name = name;
		this.rule = rule;
	}

	public synchronized void check() {
		long now = System.currentTimeMillis();
		// The remaining time is rounded up to whole seconds; for example, 1500 ms left gives (1500
		// + 999) / 1000 = 2.
		if (now < openUntil) {
			throw new IscBizException(String.format(ResManager.loadKDString("服务器（%1$s，%2$s）已按熔断规则%3$s熔断，%4$s秒后恢复访问。",
					"CircuitBreaker_0", "isc-iscb-platform-core", new Object[0]), key, name, rule, (openUntil - now + 999) / 1000));
		}
	}

	public void onSuccess(long elapsedMillis) {
		record(false, elapsedMillis);
	}

	public void onError(long elapsedMillis) {
		record(true, elapsedMillis);
	}

	private synchronized void record(boolean error, long elapsedMillis) {
		long now = System.currentTimeMillis();
		// A request counts as slow when it took at least slowThreshold ms, whether or not it
		// failed.
		boolean slow = elapsedMillis >= rule.getSlowThreshold();
		window.addLast(new long[] { now, error ? 1 : 0, slow ? 1 : 0 });
		total++;
		errors += error ? 1 : 0;
		slows += slow ? 1 : 0;
		// Entries older than slidingWindow seconds are dropped from the front; for example, a
		// 60-second window at now = 100000 drops entries stamped before 40000.
		long start = now - rule.getSlidingWindow() * 1000L;
		while (!window.isEmpty() && window.peekFirst()[0] < start) {
			long[] e = window.pollFirst();
			total--;
			errors -= (int) e[1];
			slows -= (int) e[2];
		}
		// The rule is judged only when the breaker is closed; requests recorded during a break
		// still count toward the next window.
		if (now >= openUntil && rule.isBroken(total, errors, slows)) {
			openUntil = now + rule.getBreakDuration() * 1000L;
			window.clear();
			total = 0;
			errors = 0;
			slows = 0;
		}
	}

	@Override
	public synchronized String toString() {
		long now = System.currentTimeMillis();
		return key + " " + name + " " + (now < openUntil ? "OPEN " + (openUntil - now) + "ms" : "CLOSED") + " requests=" + total
				+ " errors=" + errors + " slow=" + slows + " rule=" + rule;
	}
}
