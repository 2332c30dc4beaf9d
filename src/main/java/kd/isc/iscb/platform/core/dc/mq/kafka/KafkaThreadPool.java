/*
 * Runs Kafka consumer tasks on their own threads.
 */
package kd.isc.iscb.platform.core.dc.mq.kafka;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Threads of the Kafka consumers, one per consumer.
 */
class KafkaThreadPool {

	/**
	 * A cached pool gives each long-running consumer its own thread. Daemon threads do not keep
	 * the JVM alive, and all of them share the same name.
	 */
	private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "isc-kafka-consumer");
		t.setDaemon(true);
		return t;
	});

	static void execute(Runnable task) {
		POOL.execute(task);
	}
}
