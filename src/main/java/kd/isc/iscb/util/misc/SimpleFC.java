package kd.isc.iscb.util.misc;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Simple flow control: a visit to a key whose limit of visits per second is used up waits for
 * the next second. Keys without a limit are not held up.
 */
public class SimpleFC {

	private static final ConcurrentHashMap<String, Limiter> limiters = new ConcurrentHashMap<>();

	public static void setMaxTPS(String ip, int port, int maxTPS) {
		setMaxTpsByKey(ip + ":" + port, maxTPS);
	}

	public static void setMaxTPS(long id, int maxTPS) {
		setMaxTpsByKey(String.valueOf(id), maxTPS);
	}

	public static void setMaxTpsByKey(String key, int maxTPS) {
		limiters.computeIfAbsent(key, k -> new Limiter()).maxTps = maxTPS;
	}

	public static void visit(String ip, int port) {
		visitByKey(ip + ":" + port);
	}

	public static void visit(long id) {
		visitByKey(String.valueOf(id));
	}

	public static void visitByKey(String key) {
		Limiter l = limiters.get(key);
		if (l != null) {
			l.visit();
		}
	}

	private static final class Limiter {
		private volatile int maxTps;
		private long second;
		private int count;

		private synchronized void visit() {
			while (true) {
				int max = maxTps;
				if (max <= 0) {
					return;
				}
				long now = System.currentTimeMillis();
				if (now / 1000 != second) {
					second = now / 1000;
					count = 0;
				}
				if (count < max) {
					count++;
					return;
				}
				try {
					wait(1000 - now % 1000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}
}
