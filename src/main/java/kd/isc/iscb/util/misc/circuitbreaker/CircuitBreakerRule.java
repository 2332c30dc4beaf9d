package kd.isc.iscb.util.misc.circuitbreaker;

import java.util.List;

/**
 * When a breaker opens and for how long. Requests are judged over the last slidingWindow
 * seconds, once at least minRequestCount of them were made; an open breaker refuses requests
 * for breakDuration seconds. ALL and ANY combine the child rules.
 */
public class CircuitBreakerRule {

	public enum RuleType {
		/** Failed requests reach errorPercent percent. */
		ERROR_PERCENT,
		/** Failed requests reach maxErrorCount. */
		ERROR_COUNT,
		/** Requests slower than slowThreshold ms reach slowPercent percent. */
		SLOW_PERCENT,
		/** Every child rule is broken. */
		ALL,
		/** Any child rule is broken. */
		ANY
	}

	private final long id;
	private final String number;
	private final String name;
	private final int breakDuration;
	private final int slidingWindow;
	private final int minRequestCount;
	private final RuleType type;
	private final int errorPercent;
	private final int maxErrorCount;
	private final int slowPercent;
	private final int slowThreshold;
	private final List<CircuitBreakerRule> subRules;

	public CircuitBreakerRule(long id, String number, String name, int breakDuration, int slidingWindow,
			int minRequestCount, RuleType type, int errorPercent, int maxErrorCount, int slowPercent,
			int slowThreshold, List<CircuitBreakerRule> subRules) {
		this.id = id;
		this.number = number;
		this.name = name;
		this.breakDuration = breakDuration;
		this.slidingWindow = slidingWindow;
		this.minRequestCount = minRequestCount;
		this.type = type;
		this.errorPercent = errorPercent;
		this.maxErrorCount = maxErrorCount;
		this.slowPercent = slowPercent;
		this.slowThreshold = slowThreshold;
		this.subRules = subRules;
	}

	public int getBreakDuration() {
		return breakDuration;
	}

	public int getSlidingWindow() {
		return slidingWindow;
	}

	public int getSlowThreshold() {
		return slowThreshold;
	}

	/**
	 * Whether these counts of the window break the rule.
	 */
	public boolean isBroken(int total, int errors, int slows) {
		switch (type) {
		case ALL:
			for (CircuitBreakerRule r : subRules) {
				if (!r.isBroken(total, errors, slows)) {
					return false;
				}
			}
			return !subRules.isEmpty();
		case ANY:
			for (CircuitBreakerRule r : subRules) {
				if (r.isBroken(total, errors, slows)) {
					return true;
				}
			}
			return false;
		default:
			if (total <= 0 || total < minRequestCount) {
				return false;
			}
			if (type == RuleType.ERROR_COUNT) {
				return errors >= maxErrorCount;
			}
			if (type == RuleType.ERROR_PERCENT) {
				return errors * 100L >= (long) errorPercent * total;
			}
			return slows * 100L >= (long) slowPercent * total;
		}
	}

	@Override
	public String toString() {
		return number + "(" + name + ", id=" + id + ", " + type + ")";
	}
}
