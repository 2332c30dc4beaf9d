/*
 * Bridges RabbitMQ deliveries to a MessageReceiver. The client calls handleDelivery for each
 * message on the channel given to the constructor, and the receiver's outcome decides whether that
 * channel acks or nacks the delivery.
 */
package kd.isc.iscb.platform.core.dc.mq.rabbit;

import java.io.IOException;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.dc.mq.MessageReceiver;

/**
 * Hands each delivery to the receiver and acknowledges it once handled; a failed one is
 * requeued.
 */
class MessageConsumer extends DefaultConsumer {

	private final MessageReceiver receiver;

	MessageConsumer(Channel channel, MessageReceiver receiver) {
		super(channel);
		this.receiver = receiver;
	}

	/**
	 * Acks only this delivery tag (multiple=false), and only after handleMessage returns. A
	 * RuntimeException leads to a nack with requeue, so the broker offers the message again. Any
	 * other Throwable escapes with neither an ack nor a nack.
	 */
	@Override
	public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body)
			throws IOException {
		try {
			receiver.handleMessage(body);
			getChannel().basicAck(envelope.getDeliveryTag(), false);
		} catch (RuntimeException e) {
			logger.warn("failed to handle rabbitmq message.", e);
			getChannel().basicNack(envelope.getDeliveryTag(), false, true);
		}
	}

	private static Log logger = LogFactory.getLog(MessageConsumer.class);
}
