/*
 * Hands out named locks. INSTANCE holds the factory in use, and the default keeps one
 * ReentrantLock per name inside this process. Each getLock call returns a new Lock wrapper around
 * the shared lock for that name, so two wrappers for the same name exclude each other. Callers use
 * tryLock, then unLock or close; close releases the lock only when the current thread holds it.
 */
package kd.isc.iscb.util.misc;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Named locks for scripts. The default locks within this process; the product may set a
 * cluster-wide one in INSTANCE.
 */
public abstract class LockFactory {

	public abstract static class Lock {

		/**
		 * Waits up to the given seconds; true when the lock was got.
		 */
		public abstract boolean tryLock(int seconds);

		public abstract void unLock();

		public abstract void close();
	}

	public static final AtomicReference<LockFactory> INSTANCE = new AtomicReference<LockFactory>(new LocalLockFactory());

	public abstract Lock getLock(String resource);

	private static final class LocalLockFactory extends LockFactory {

		private final ConcurrentHashMap<String, ReentrantLock> locks = new ConcurrentHashMap<>();

		@Override
		public Lock getLock(String resource) {
			// computeIfAbsent creates exactly one lock per name even when threads race. Entries
			// are never removed, so the map grows with the number of distinct names.
			final ReentrantLock lock = locks.computeIfAbsent(resource, k -> new ReentrantLock());
			return new Lock() {

				@Override
				public boolean tryLock(int seconds) {
					try {
						// Reentrant: a thread that already holds the lock gets it again at once
						// and must release it as many times.
						return lock.tryLock(seconds, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						// Sets the interrupt flag again and reports failure instead of throwing.
						Thread.currentThread().interrupt();
						return false;
					}
				}

				@Override
				public void unLock() {
					// Throws IllegalMonitorStateException when the current thread does not hold
					// the lock.
					lock.unlock();
				}

				@Override
				public void close() {
					// Releases one hold only, so after two successful tryLock calls by the same
					// thread one hold still remains.
					if (lock.isHeldByCurrentThread()) {
						lock.unlock();
					}
				}
			};
		}
	}
}
