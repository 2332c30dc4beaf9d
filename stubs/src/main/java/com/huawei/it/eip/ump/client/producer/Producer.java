// Stand-in for the Huawei MQS (UMP) client, which no registry serves: a started producer sends to the consumers of
// its topic in this JVM (see Consumer).
package com.huawei.it.eip.ump.client.producer;

import java.util.UUID;

import com.huawei.it.eip.ump.client.Endpoint;
import com.huawei.it.eip.ump.client.consumer.Consumer;
import com.huawei.it.eip.ump.common.exception.UmpException;
import com.huawei.it.eip.ump.common.message.Message;

public class Producer extends Endpoint {
	public void start() throws UmpException {
		checkSettings();
		started = true;
	}

	public void shutdown() throws UmpException {
		started = false;
	}

	public SendResult send(Message message) throws UmpException {
		if (!started) {
			throw new UmpException("producer not started: " + this);
		}
		message.setTopic(topic);
		Consumer.dispatch(message);
		return new SendResult(true, UUID.randomUUID().toString());
	}
}
