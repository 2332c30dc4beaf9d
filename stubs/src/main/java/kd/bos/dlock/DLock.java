// Stand-in for the host platform's distributed lock, on one node: a lock per name held by a DLock object (or, for
// a reentrant lock, by a thread), released by unlock()/close() from any thread, as a distributed lock may be.
package kd.bos.dlock;

import java.util.HashMap;
import java.util.Map;

public class DLock implements AutoCloseable {
	private static final class Holder {
		final Object owner;
		int count;

		Holder(Object owner) {
			this.owner = owner;
		}
	}

	private static final Map<String, Holder> HOLDERS = new HashMap<>();
	private final String name;
	private final boolean reentrant;
	private Object owner;
	private int held;

	private DLock(String name, boolean reentrant) {
		this.name = name;
		this.reentrant = reentrant;
	}

	public static DLock create(String name) {
		return new DLock(name, false);
	}

	public static DLock createReentrant(String name) {
		return new DLock(name, true);
	}

	public DLock fastMode() {
		return this;
	}

	public void lock() {
		acquire(Long.MAX_VALUE);
	}

	public boolean tryLock() {
		return acquire(0);
	}

	public boolean tryLock(int seconds) {
		return acquire(seconds * 1000L);
	}

	private boolean acquire(long waitMillis) {
		Object me = reentrant ? Thread.currentThread() : this;
		long deadline = waitMillis == Long.MAX_VALUE ? Long.MAX_VALUE : System.currentTimeMillis() + waitMillis;
		synchronized (HOLDERS) {
			while (true) {
				Holder h = HOLDERS.get(name);
				if (h == null) {
					h = new Holder(me);
					HOLDERS.put(name, h);
				}
				if (h.owner == me && (reentrant || h.count == 0)) {
					h.count++;
					held++;
					owner = me;
					return true;
				}
				long left = deadline - System.currentTimeMillis();
				if (left <= 0) {
					return false;
				}
				try {
					HOLDERS.wait(Math.min(left, 1000L));
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return false;
				}
			}
		}
	}

	public void unlock() {
		synchronized (HOLDERS) {
			Holder h = HOLDERS.get(name);
			if (held == 0 || h == null || h.owner != owner) {
				return;
			}
			held--;
			if (--h.count == 0) {
				HOLDERS.remove(name);
				HOLDERS.notifyAll();
			}
		}
	}

	@Override
	public void close() {
		while (held > 0) {
			unlock();
		}
	}
}
