/*
 * Global trace-id source that can be replaced through INSTANCE. The default counter starts at the
 * current time shifted left by ten bits and increments atomically. Ids it issues are therefore
 * unique and increasing within one JVM.
 */
package kd.isc.iscb.util.trace;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 跟踪输出：给出新的跟踪号。平台启动时以 INSTANCE.set(...) 换上自己的实现。
 */
public abstract class TraceOutput {

	public static final AtomicReference<TraceOutput> INSTANCE = new AtomicReference<TraceOutput>(new TraceOutput() {
		private final AtomicLong seq = new AtomicLong(System.currentTimeMillis() << 10);

		@Override
		public long newId() {
			return seq.incrementAndGet();
		}
	});

	public abstract long newId();
}
