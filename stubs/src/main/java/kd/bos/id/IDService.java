// Stand-in for the host's id service: increasing longs, time-seeded, unique in this JVM.
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class IDService {

	private static final IDService INSTANCE = new IDService();

	private final AtomicLong last = new AtomicLong(System.currentTimeMillis() << 10);

	public static IDService get() {
		return INSTANCE;
	}

	public long genLongId(String tenantId, String entity) {
		return genLongId();
	}

	public long genLongId() {
		long seed = System.currentTimeMillis() << 10;
		return last.updateAndGet(v -> Math.max(v + 1, seed));
	}
}
