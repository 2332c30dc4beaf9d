/*
 * Holds one Kafka connection and manages per-topic consumers and producers on it. Subscribing
 * starts a `KafkaConsumerTask` on the Kafka thread pool and records it under its topic, and a
 * second subscription to the same topic is refused. Publishing finds or lazily creates one
 * `Publisher` per topic, which sends records asynchronously. `detachListeners` clears both maps,
 * pausing consumers and closing producers. Changes to either map go through methods synchronized
 * on this instance, while producer lookups read the map without the lock.
 */
package kd.isc.iscb.platform.core.dc.mq.kafka;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueServer;
import kd.isc.iscb.platform.core.dc.mq.MessageReceiver;
import kd.isc.iscb.platform.core.dc.mq.PublishedMessage;
import kd.isc.iscb.util.data.ReadLockFreeMap;
import kd.isc.iscb.util.dt.D;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;

/**
 * 在Kafka实现时，一个 Topic 有且只有一个 Consumer。
 */
public class KafkaServer implements MessageQueueServer {
	private static Log logger = LogFactory.getLog(KafkaServer.class);

	/**
	 * Read on every publish without taking this object's lock. Writes happen only inside
	 * synchronized methods.
	 */
	private Map<String, Publisher> publishers = new ReadLockFreeMap<String, Publisher>();
	/**
	 * 某一个 topic 只选定一个 Consumer 进行采集
	 */
	private Map<String, KafkaConsumerTask> consumers = new HashMap<String, KafkaConsumerTask>();
	private AdminClient adminClient;
	private DynamicObject cfg;
	private String bootstrapServers;
	private int numPartitions = 1;
	private int numReplication = 1;

	public KafkaServer(AdminClient adminClient, DynamicObject cfg, String bootstrapServers, int brokerNum) {
		this.adminClient = adminClient;
		this.cfg = cfg;
		this.bootstrapServers = bootstrapServers;
		// 有多个Kafka broker实例的话， numPartitions 和 replications 都设置为与 Kafka broker实例数相等的值
		if (brokerNum > 1) {
			this.numPartitions = brokerNum;
			this.numReplication = brokerNum;
		}
	}

	@Override
	public DynamicObject getConfig() {
		return cfg;
	}

	@Override
	public long getId() {
		return D.l(cfg.getPkValue());
	}

	@Override
	public synchronized void attachListener(String topic, MessageReceiver receiver) {
		// Only one consumer may exist per topic, and a repeat call throws instead of replacing it.
		if (consumers.containsKey(topic))
			throw new UnsupportedOperationException(
					String.format(ResManager.loadKDString("Kafka主题（%s）已订阅。", "KafkaServer_2", "isc-iscb-platform-core", new Object[] {}), topic));
		KafkaConsumerTask consumer = new KafkaConsumerTask(bootstrapServers, topic, topic, receiver, cfg);
		// The task is started before it is recorded, so if starting throws, the topic stays free
		// for a later attempt.
		KafkaThreadPool.execute(consumer);
		consumers.put(topic, consumer);
		logger.info("Kafka主题（" + topic + "）消费者创建成功");
	}
	
	@Override
	public synchronized void attachListener(String topic, MessageReceiver receiver, String customParam) {
		if (consumers.containsKey(topic))
			throw new UnsupportedOperationException(
					String.format(ResManager.loadKDString("Kafka主题（%s）已订阅。", "KafkaServer_2", "isc-iscb-platform-core", new Object[] {}), topic));
		KafkaConsumerTask consumer = new KafkaConsumerTask(bootstrapServers, topic, topic, receiver, cfg, customParam);
		KafkaThreadPool.execute(consumer);
		consumers.put(topic, consumer);
		logger.info("Kafka主题（" + topic + "）消费者创建成功");
	}

	@Override
	public synchronized void detachListeners() { // 取消采集订阅
		Iterator<Map.Entry<String, KafkaConsumerTask>> it = consumers.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, KafkaConsumerTask> e = it.next();
			// Each entry is removed before its consumer is paused, so a failing pause is only
			// logged and never leaves the topic registered.
			it.remove();
			KafkaConsumerTask consumer = e.getValue();
			try {
				consumer.pause();
			} catch (Exception err) {
				logger.warn("failed to close KafkaConsumerTask. KafkaConsumerTask = " + consumer, err);
			}
		}
		Iterator<Map.Entry<String, Publisher>> pit = publishers.entrySet().iterator();
		while (pit.hasNext()) {
			Map.Entry<String, Publisher> e = pit.next();
			pit.remove();
			Publisher publisher = e.getValue();
			try {
				// Closing a producer that fails is only logged, and the loop goes on to the
				// remaining publishers.
				publisher.destroy();
			} catch (Exception err) {
				logger.warn("failed to close KafkaPublisher.", err);
			}
		}
	}

	@Override
	public void publish(String topic, PublishedMessage msg) {
		// 如果该topic的生产者不存在，则创建。
		Publisher producer = getProducer(topic, null);
		producer.send(msg);
	}
	
	@Override
	public void publish(String topic, PublishedMessage msg, String customParam) {
		// 如果该topic的生产者不存在，则创建。
		Publisher producer = getProducer(topic, customParam);
		producer.send(msg);
	}

	private Publisher getProducer(String topic, String customParam) {
		// Fast path without locking. Only a miss falls through to the synchronized creation.
		Publisher p = publishers.get(topic);
		if (p != null)
			return p;

		return createPublisher(topic, customParam);
	}

	private synchronized Publisher createPublisher(String topic, String customParam) {
		// Checked again under the lock, so two threads missing at once still create only one
		// producer per topic. For this reason `customParam` matters only on the first publish to a
		// topic, and later calls reuse that producer whatever parameter they pass.
		Publisher p = publishers.get(topic);
		if (p != null)
			return p;
		p = new Publisher(topic, bootstrapServers, cfg, customParam);
		publishers.put(topic, p);
		return p;
	}

	private static class Publisher {
		private KafkaProducer<String, byte[]> producer;
		private String topic;
		private String bootstrapServers;
		private DynamicObject cfg;
		private String customParam;

		/**
		 * The `KafkaProducer` is built eagerly here, so a bad config fails on the first publish to
		 * the topic.
		 */
		private Publisher(String topic, String bootstrapServers, DynamicObject cfg, String customParam) {
			this.topic = topic;
			this.bootstrapServers = bootstrapServers;
			this.cfg = cfg;
			this.customParam = customParam;
			this.producer = createProducer();
		}

		private KafkaProducer<String, byte[]> createProducer() {
			return innerCreateProducer();
		}

		private KafkaProducer<String, byte[]> innerCreateProducer() {
			Map<String, Object> configs = new HashMap<String, Object>(4);
			configs.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
			// With acks "all" a send counts as successful only after the required replicas have
			// it. The 1000 ms linger lets records gather into batches.
			configs.put(ProducerConfig.ACKS_CONFIG, "all");
			configs.put(ProducerConfig.LINGER_MS_CONFIG, "1000"); // 延迟发送，累计更多的消息后批量发送
			configs.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, "org.apache.kafka.common.serialization.StringSerializer");
			configs.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, "org.apache.kafka.common.serialization.ByteArraySerializer");
			KafkaUtil.checkSaslJaas(configs, cfg);
			// 自定义参数添加
			KafkaUtil.setCustomParam(configs, customParam);
			return new KafkaProducer<String, byte[]>(configs);
		}

		private void send(PublishedMessage msg) {
			// The producer is only ever assigned in the constructor in this class, so this branch
			// rebuilds it only if that assignment left it null.
			if (producer == null) {
				producer = createProducer(); // 创建Publisher
				logger.info("Kafka主题（" + topic + "）生产者创建成功");
			}
			publish(msg);
		}

		private void publish(PublishedMessage msg) {
			logger.info("Kafka主题（"+topic+"）开始调用send"+System.currentTimeMillis());
			// The record has no key, so the Kafka client's partitioner picks the partition. The
			// send is asynchronous, and `KafkaCallback` receives the outcome for this message.
			producer.send(new ProducerRecord<String, byte[]>(topic, msg.getData()), new KafkaCallback(msg));
			logger.info("Kafka主题（"+topic+"）send调用结束"+System.currentTimeMillis());
		}

		private void destroy() {
			// Closing the Kafka producer flushes records still waiting in its batch before it
			// returns.
			producer.close();
		}
	}

}
