/*
 * Completion hook for an asynchronous RocketMQ send. The client calls onSuccess or onException,
 * which marks the shared PublishedMessage as succeeded or as failed with its cause.
 */
package kd.isc.iscb.platform.core.dc.mq.rocketmq;

import org.apache.rocketmq.client.producer.SendCallback;
import org.apache.rocketmq.client.producer.SendResult;

import kd.isc.iscb.platform.core.dc.mq.PublishedMessage;

/**
 * Records whether the broker took the message.
 */
class RocketSendCallback implements SendCallback {

	private final PublishedMessage msg;

	RocketSendCallback(PublishedMessage msg) {
		this.msg = msg;
	}

	@Override
	public void onSuccess(SendResult sendResult) {
		msg.setSuccess();
	}

	@Override
	public void onException(Throwable e) {
		msg.setFailed(e);
	}
}
