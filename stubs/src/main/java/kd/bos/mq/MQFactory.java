// Stand-in for the host platform's MQ: one in-process queue per region/queue, delivered on its own thread to the
// consumer the product declares for it in classpath resource iscb/mq_consumers.properties
// (<region>.<queue>=<MessageConsumer class>). A message the consumer neither acks nor discards (or that throws) is
// delivered again with resend=true, up to 3 times.
package kd.bos.mq;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Messages wait only in this JVM's memory on daemon threads, so any not yet delivered are lost
 * when the process exits, unlike a broker-backed platform queue, which keeps them.
 */
public class MQFactory {
	private static final Log LOG = LogFactory.getLog(MQFactory.class);
	private static final MQFactory INSTANCE = new MQFactory();
	private final Map<String, Queue> queues = new ConcurrentHashMap<>();
	private final Properties consumers = new Properties();

	private MQFactory() {
		try (InputStream in = MQFactory.class.getClassLoader().getResourceAsStream("iscb/mq_consumers.properties")) {
			if (in != null) {
				consumers.load(in);
			}
		} catch (IOException e) {
			throw new IllegalStateException("iscb/mq_consumers.properties", e);
		}
	}

	public static MQFactory get() {
		return INSTANCE;
	}

	public MessagePublisher createSimplePublisher(String region, String queue) {
		String name = region + "." + queue;
		return new MessagePublisher(queues.computeIfAbsent(name, Queue::new));
	}

	final class Queue {
		private final String name;
		private final ExecutorService thread;

		Queue(String name) {
			this.name = name;
			this.thread = Executors.newSingleThreadExecutor(r -> {
				Thread t = new Thread(r, "mq-" + name);
				t.setDaemon(true);
				return t;
			});
		}

		void put(Object message) {
			String consumerClass = consumers.getProperty(name);
			if (consumerClass == null) {
				throw new IllegalStateException("no consumer declared for MQ queue " + name);
			}
			RequestContext ctx = RequestContext.get().copy();
			String id = UUID.randomUUID().toString();
			thread.execute(() -> deliver(consumerClass, ctx, message, id));
		}

		private void deliver(String consumerClass, RequestContext ctx, Object message, String id) {
			RequestContextCreator.restoreForMQ(ctx);
			for (int attempt = 0; attempt < 4; attempt++) {
				MessageAcker acker = new MessageAcker();
				try {
					MessageConsumer c = (MessageConsumer) Class.forName(consumerClass).getDeclaredConstructor().newInstance();
					c.onMessage(message, id, attempt > 0, acker);
				} catch (Exception e) {
					LOG.warn("MQ " + name + ": consumer " + consumerClass + " failed on message " + id, e);
				}
				if (acker.isSettled()) {
					return;
				}
			}
			LOG.warn("MQ " + name + ": message " + id + " dropped after 4 deliveries");
		}
	}
}
