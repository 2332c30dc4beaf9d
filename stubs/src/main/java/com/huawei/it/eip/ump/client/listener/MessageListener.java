// Stand-in for the Huawei MQS (UMP) client, which no registry serves: the consumer's message listener.
package com.huawei.it.eip.ump.client.listener;

import com.huawei.it.eip.ump.common.message.Message;

public interface MessageListener {
	ConsumeStatus consume(Message message);
}
