/*
 * Kafka producer callback that records whether sending succeeded on the tracked PublishedMessage.
 */
package kd.isc.iscb.platform.core.dc.mq.kafka;

import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.RecordMetadata;

import kd.isc.iscb.platform.core.dc.mq.PublishedMessage;

/**
 * Records whether the broker took the message.
 */
class KafkaCallback implements Callback {

	private final PublishedMessage msg;

	KafkaCallback(PublishedMessage msg) {
		this.msg = msg;
	}

	@Override
	public void onCompletion(RecordMetadata metadata, Exception exception) {
		// A null exception means the broker acknowledged the record.
		if (exception == null) {
			msg.setSuccess();
		} else {
			msg.setFailed(exception);
		}
	}
}
