/*
 * Holds one CircuitBreaker per key in a static concurrent map shared across the process.
 * initBreaker adds a breaker only when the key is new, so replacing a rule needs removeBreaker
 * first. getBreaker returns null for an unknown key.
 */
package kd.isc.iscb.util.misc.circuitbreaker;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.isc.iscb.util.misc.circuitbreaker.runtime.CircuitBreaker;

/**
 * The breakers of this node, by key (server ip:port).
 */
public class CircuitBreakerManager {

	private static final ConcurrentHashMap<String, CircuitBreaker> breakers = new ConcurrentHashMap<>();

	public static void initBreaker(String key, String name, CircuitBreakerRule rule) {
		breakers.putIfAbsent(key, new CircuitBreaker(key, name, rule));
	}

	public static CircuitBreaker getBreaker(String key) {
		return breakers.get(key);
	}

	public static void removeBreaker(String key) {
		breakers.remove(key);
	}

	public static void clear() {
		breakers.clear();
	}

	/**
	 * The state of every breaker, one per line.
	 */
	public static String monitor() {
		// The text starts with the breaker count, followed by one line per breaker in its toString
		// form.
		StringBuilder s = new StringBuilder("circuit breakers: ").append(breakers.size());
		for (Map.Entry<String, CircuitBreaker> e : breakers.entrySet()) {
			s.append('\n').append(e.getValue());
		}
		return s.toString();
	}
}
