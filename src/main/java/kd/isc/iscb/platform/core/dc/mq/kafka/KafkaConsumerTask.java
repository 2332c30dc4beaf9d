/*
 * Runnable that runs one Kafka consumer for one topic. The constructor builds the client
 * configuration. run then polls, hands each value to the receiver, and commits offsets, until
 * pause sets the volatile flag. The flag is checked once per loop, so stopping may wait for up to
 * one poll second plus the time to handle that batch.
 */
package kd.isc.iscb.platform.core.dc.mq.kafka;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.dc.mq.MessageReceiver;

/**
 * Polls one topic until paused and hands each message to the receiver; offsets are committed
 * after the messages are handled.
 */
class KafkaConsumerTask implements Runnable {

	private final Map<String, Object> conf = new HashMap<String, Object>();
	private final String topic;
	private final MessageReceiver receiver;
	private volatile boolean paused;

	KafkaConsumerTask(String servers, String group, String topic, MessageReceiver receiver, DynamicObject cfg) {
		this(servers, group, topic, receiver, cfg, null);
	}

	KafkaConsumerTask(String servers, String group, String topic, MessageReceiver receiver, DynamicObject cfg,
			String customParam) {
		this.topic = topic;
		this.receiver = receiver;
		conf.put("bootstrap.servers", servers);
		conf.put("group.id", group);
		// Auto commit is turned off so offsets advance only through the commitSync after each
		// batch.
		conf.put("enable.auto.commit", "false");
		conf.put("key.deserializer", ByteArrayDeserializer.class.getName());
		conf.put("value.deserializer", ByteArrayDeserializer.class.getName());
		// Settings are applied in order: server custom_config first, then the per-listener
		// customParam, which can override it. SASL completion runs last so it sees the final
		// protocol.
		KafkaUtil.setCustomParam(conf, (String) cfg.get("custom_config"));
		KafkaUtil.setCustomParam(conf, customParam);
		KafkaUtil.checkSaslJaas(conf, cfg);
	}

	@Override
	public void run() {
		try (KafkaConsumer<byte[], byte[]> consumer = new KafkaConsumer<byte[], byte[]>(conf)) {
			consumer.subscribe(Collections.singletonList(topic));
			while (!paused) {
				for (ConsumerRecord<byte[], byte[]> r : consumer.poll(Duration.ofSeconds(1))) {
					try {
						receiver.handleMessage(r.value());
					} catch (Exception e) {
						logger.warn("failed to handle kafka message of topic " + topic, e);
					}
				}
				// commitSync also runs after an empty poll, and the consumer is closed only when
				// the loop exits.
				consumer.commitSync();
			}
		}
	}

	void pause() {
		paused = true;
	}

	@Override
	public String toString() {
		return "KafkaConsumerTask(" + topic + ")";
	}

	private static Log logger = LogFactory.getLog(KafkaConsumerTask.class);
}
