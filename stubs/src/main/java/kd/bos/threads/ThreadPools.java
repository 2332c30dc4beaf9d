// Stand-in for the host platform's thread pools: a ThreadPoolExecutor with up to max named daemon threads (idle ones
// end after 60 s); tasks beyond that wait in its queue.
package kd.bos.threads;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPools {
	public static ThreadPool newCachedThreadPool(String name, int core, int max) {
		AtomicInteger seq = new AtomicInteger();
		int threads = Math.max(1, Math.max(core, max));
		ThreadPoolExecutor ex = new ThreadPoolExecutor(threads, threads, 60, TimeUnit.SECONDS,
				new LinkedBlockingQueue<>(), r -> {
					Thread t = new Thread(r, name + "-" + seq.incrementAndGet());
					t.setDaemon(true);
					return t;
				});
		ex.allowCoreThreadTimeOut(true);
		return new ThreadPool(ex);
	}

	public static ThreadPool newCachedThreadPool(String name, int core, int max, String appId) {
		return newCachedThreadPool(appId + "-" + name, core, max);
	}
}
