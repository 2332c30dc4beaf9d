/*
 * Routes messages delivered by a RocketMQ push consumer to the MessageReceiver registered for each
 * message's topic, so one consumer subscribed to several topics can serve several receivers.
 * RocketMqServer creates it with the first topic and adds more through addReceiver when it reuses
 * a consumer group.
 */
package kd.isc.iscb.platform.core.dc.mq.rocketmq;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.dc.mq.MessageReceiver;

import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.common.message.MessageExt;

public class RocketMessageListener implements MessageListenerConcurrently {

    private static final Log LOG = LogFactory.getLog(RocketMessageListener.class);
    private final Map<String, MessageReceiver> receivers = new HashMap<>();

    public RocketMessageListener(String topic, MessageReceiver receiver) {
	super();
	addReceiver(topic, receiver);
    }

    public void addReceiver(String topic, MessageReceiver receiver) {
	// A later receiver for the same topic replaces the earlier one.
	this.receivers.put(topic, receiver);
    }

    @Override
    public ConsumeConcurrentlyStatus consumeMessage(List<MessageExt> list,
	ConsumeConcurrentlyContext consumeConcurrentlyContext) {

	boolean failed = false;
	for (MessageExt messageExt : list) {

	    try {

		String topic = messageExt.getTopic();
		MessageReceiver receiver = receivers.get(topic);
		// Messages whose topic has no receiver are skipped and still count as consumed.
		if (receiver != null) {
		    receiver.handleMessage(messageExt.getBody());
                }

	    } catch (Exception e) {
		// The loop keeps going so the remaining messages in the batch are still handled.
		LOG.warn("failed to handle message.", e);
		failed = true;
	    }
	}
	// If handling threw for any message, the batch is handed back to RocketMQ for later redelivery.
	if (failed) {
	    return ConsumeConcurrentlyStatus.RECONSUME_LATER;
	}
	return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
    }

}
