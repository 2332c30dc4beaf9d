/*
 * MQS listener adapter that passes each message body to a MessageReceiver and reports the outcome
 * to the MQS client.
 */
package kd.isc.iscb.platform.core.dc.mq.mqs;

import com.huawei.it.eip.ump.client.listener.ConsumeStatus;
import com.huawei.it.eip.ump.client.listener.MessageListener;
import com.huawei.it.eip.ump.common.message.Message;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.dc.mq.MessageReceiver;

/**
 * Hands MQS messages to the receiver; a failed one is delivered again later.
 */
class MqsMessageListener implements MessageListener {

	private final MessageReceiver receiver;

	MqsMessageListener(MessageReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public ConsumeStatus consume(Message message) {
		try {
			receiver.handleMessage(message.getBody());
			// Success is reported only after the receiver returns normally.
			return ConsumeStatus.CONSUME_SUCCESS;
		} catch (Exception e) {
			logger.warn("failed to handle MQS message of topic " + message.getTopic(), e);
			// RECONSUME_LATER asks the MQS client to deliver the message again, so the receiver
			// may see the same body more than once.
			return ConsumeStatus.RECONSUME_LATER;
		}
	}

	private static Log logger = LogFactory.getLog(MqsMessageListener.class);
}
