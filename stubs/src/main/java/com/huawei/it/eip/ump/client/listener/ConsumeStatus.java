// Stand-in for the Huawei MQS (UMP) client, which no registry serves: a listener's answer for one message.
package com.huawei.it.eip.ump.client.listener;

public enum ConsumeStatus {
	CONSUME_SUCCESS, RECONSUME_LATER
}
